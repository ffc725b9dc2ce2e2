package video;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView sized to the aspect of the mirrored picture. A SurfaceView cannot rotate its
 * content, so a rotated picture only swaps the sides it is fitted by.
 */
public class MirrorSurfaceView extends SurfaceView implements VideoLayout, SurfaceHolder.Callback {
    private SurfaceListener listener;
    private final VideoSizes video = new VideoSizes();
    private boolean started;

    public MirrorSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setSurfaceListener(SurfaceListener listener) {
        this.listener = listener;
    }

    @Override
    public void setVideoSize(int width, int height, int rotation) {
        video.set(width, height, rotation);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = video.fit(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (listener != null) {
            listener.onSurfaceCreated(holder.getSurface());
            if (!started) {
                // the session renders into the surface as soon as it has it
                started = true;
                listener.onVideoStarted();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
