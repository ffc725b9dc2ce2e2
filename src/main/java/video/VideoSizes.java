package video;

/** The picture's size and rotation as a mirror view was last told, and the aspect-fit arithmetic. */
final class VideoSizes {
    int width;
    int height;
    int rotation;

    void set(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    /** fit() of this picture in the available size. */
    int[] fit(int availableWidth, int availableHeight) {
        return fit(availableWidth, availableHeight, width, height, rotation);
    }

    /**
     * The largest size with the picture's aspect (sides swapped for 90/270 degrees) that fits in
     * the available size; the available size itself while the picture size is unknown.
     */
    static int[] fit(int availableWidth, int availableHeight, int videoWidth, int videoHeight, int rotation) {
        if (videoWidth <= 0 || videoHeight <= 0 || availableWidth <= 0 || availableHeight <= 0) {
            return new int[] {availableWidth, availableHeight};
        }
        if (rotation == 90 || rotation == 270) {
            int t = videoWidth;
            videoWidth = videoHeight;
            videoHeight = t;
        }
        int width = availableWidth;
        int height = (int) ((long) availableWidth * videoHeight / videoWidth);
        if (height > availableHeight) {
            height = availableHeight;
            width = (int) ((long) availableHeight * videoWidth / videoHeight);
        }
        return new int[] {width, height};
    }
}
