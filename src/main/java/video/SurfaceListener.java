package video;

import android.view.Surface;

/** Told when a mirror view's surface exists and when the picture first reaches it. */
public interface SurfaceListener {
    void onSurfaceCreated(Surface surface);

    void onVideoStarted();
}
