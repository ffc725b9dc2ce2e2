package video;

/** A view showing a video picture of the given size, rotated clockwise by rotation degrees. */
public interface VideoLayout {
    void setVideoSize(int width, int height, int rotation);
}
