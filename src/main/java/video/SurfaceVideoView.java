/*
 * Shows the mirrored picture on a TextureView. The Surface made from the view's SurfaceTexture
 * goes to the SurfaceListener. applyTransform fits and rotates the picture again whenever the
 * video size, the view size or the texture size changes. onVideoStarted fires once, on the first
 * frame update.
 */
package video;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * A TextureView for the mirrored picture: it is fitted to the view's size and rotated by the
 * picture's rotation, and it tells when the first frame has arrived.
 */
public class SurfaceVideoView extends TextureView implements VideoLayout, TextureView.SurfaceTextureListener {
    private SurfaceListener listener;
    private Surface surface;
    private final VideoSizes video = new VideoSizes();
    private boolean started;

    public SurfaceVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setSurfaceListener(SurfaceListener listener) {
        this.listener = listener;
    }

    @Override
    public void setVideoSize(int width, int height, int rotation) {
        video.set(width, height, rotation);
        applyTransform(getWidth(), getHeight());
    }

    private void applyTransform(int viewWidth, int viewHeight) {
        // Nothing can be fitted until the view is laid out and the video size is known; a later
        // onSizeChanged or texture callback applies the transform then.
        if (viewWidth <= 0 || viewHeight <= 0 || video.width <= 0 || video.height <= 0) {
            return;
        }
        int[] size = video.fit(viewWidth, viewHeight);
        float cx = viewWidth / 2f;
        float cy = viewHeight / 2f;
        Matrix matrix = new Matrix();
        // Example: for a 1000x500 view and a 1280x720 picture rotated 90, fit gives 281x500. The
        // texture is scaled to 500x281 about the centre (sx 0.5, sy 0.562), and the 90 degree turn
        // then makes it 281x500 on screen.
        boolean swapped = video.rotation == 90 || video.rotation == 270;
        // the texture is stretched over the view: scale it back to the fitted size first
        float sx = (swapped ? size[1] : size[0]) / (float) viewWidth;
        float sy = (swapped ? size[0] : size[1]) / (float) viewHeight;
        matrix.setScale(sx, sy, cx, cy);
        matrix.postRotate(video.rotation, cx, cy);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyTransform(w, h);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        applyTransform(width, height);
        if (listener != null) {
            listener.onSurfaceCreated(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        applyTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // started is never reset, so a texture created again later does not report a second start.
        if (!started) {
            started = true;
            if (listener != null) {
                listener.onVideoStarted();
            }
        }
    }
}
