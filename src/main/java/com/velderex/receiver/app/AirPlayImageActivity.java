/*
 * Shows still images pushed by an AirPlay session in a full-screen activity, driven by static
 * calls that may come from other threads. openSession starts the activity when no live instance
 * exists and blocks on the shared lock until onCreate publishes itself, trying up to three times.
 * Commands then go as Messages to a handler on the main thread, and sendAndWait blocks the caller
 * until handleMessage notifies on the message's obj or the wait times out. Clearing the image arms
 * a 7-second ACTION_CLOSE_UI message that finishes the activity, and a later showImage on the live
 * instance cancels it. The static instance field, guarded by lock, is the one handle all these
 * paths share.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velderex.receiver.lite.R;

import java.lang.ref.WeakReference;

import airplay.MirrorSession;
import app.core.ViewUtils;

public class AirPlayImageActivity extends BaseActivity {

    private static final String TAG = "AirPlayImageActivity";

    /**
     * Monitor for instance: openSession waits on it, and onCreate and releaseCurrentInstance
     * notify it.
     */
    private static final Object lock = new Object();
    /**
     * The live activity, or null; volatile so static entry points on other threads, which
     * sendAndWait's looper check allows for, see onCreate's write.
     */
    private static volatile AirPlayImageActivity instance;

    /**
     * Created with the activity on the main thread, so it runs on the main looper.
     */
    private final Handler handler = new MessageHandler(this);

    private long sessionId;
    private ImageLoader imageLoader;
    private View rootView;
    private ImageView imageView;
    private ProgressBar progressBar;
    private DisplayImageOptions displayOptions;

    private static class MessageHandler extends Handler {

        /**
         * Weak, so queued or delayed messages do not keep a finished activity alive.
         */
        private final WeakReference activityRef;

        MessageHandler(AirPlayImageActivity airPlayImageActivity) {
            super();
            activityRef = new WeakReference(airPlayImageActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            AirPlayImageActivity instance = (AirPlayImageActivity) this.activityRef.get();
            Object waitObj = msg.obj;
            // Acts only if this handler's activity is still the published instance; a stale
            // activity skips the action but still releases any waiting caller.
            if (instance != null && instance == AirPlayImageActivity.instance) {
                try {
                    switch (msg.what) {
                        case ACTION_SHOW_IMAGE:
                            // For ACTION_SHOW_IMAGE, obj is both the URI and the object the sender
                            // waits on.
                            instance.loadImage((String) msg.obj);
                            break;
                        case ACTION_CLEAR_IMAGE:
                            instance.clearImageView();
                            break;
                        case ACTION_CLOSE_UI:
                            instance.releaseCurrentInstance();
                            break;
                    }
                } catch (Throwable ex) {
                    Log.e(AirPlayImageActivity.TAG, "", ex);
                }
                // Notifies after the action even if it threw, so sendAndWait's caller wakes before
                // its 7-second wait runs out.
                if (waitObj != null) {
                    synchronized (waitObj) {
                        waitObj.notifyAll();
                    }
                }
            } else if (waitObj != null) {
                synchronized (waitObj) {
                    waitObj.notifyAll();
                }
            }
        }
    }

    /**
     * what codes read by MessageHandler; ACTION_CLOSE_UI is also sent delayed by scheduleTimeout.
     */
    private static final int ACTION_SHOW_IMAGE = 1;
    private static final int ACTION_CLEAR_IMAGE = 2;
    private static final int ACTION_CLOSE_UI = 3;

    /**
     * Last visibility seen by the system UI listener, used to find which flags changed.
     */
    private int systemUiVisibility = 0;

    public static void showImage(long sessionId, String path) {
        try {
            openSession(sessionId);
            AirPlayImageActivity instance = AirPlayImageActivity.instance;
            if (instance != null) {
                Message msg = Message.obtain(instance.handler, ACTION_SHOW_IMAGE);
                msg.obj = "file://" + path;
                sendAndWait(instance.handler, msg);
            }
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Acts only for the session that owns the activity; a fresh object serves as the wait token
     * because the message carries no payload.
     */
    public static void clearImage(long sessionId) {
        try {
            AirPlayImageActivity instance = AirPlayImageActivity.instance;
            if (instance != null && instance.sessionId == sessionId) {
                Object waitObj = new Object();
                Message msg = Message.obtain(instance.handler, ACTION_CLEAR_IMAGE);
                msg.obj = waitObj;
                sendAndWait(instance.handler, msg);
            }
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
    }

    public static void keepAlive(long sessionId) {
    }

    public static void pauseSession(long sessionId) {
    }

    /**
     * Finishes the activity only if sessionId still owns it, so a late call from an older session
     * leaves a newer one running.
     */
    public static void endSession(long sessionId) {
        try {
            AirPlayImageActivity instance = AirPlayImageActivity.instance;
            if (instance != null && instance.sessionId == sessionId) {
                closeInstance();
            }
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Same ownership check and effect as endSession.
     */
    public static void closeSession(long sessionId) {
        try {
            AirPlayImageActivity instance = AirPlayImageActivity.instance;
            if (instance != null && instance.sessionId == sessionId) {
                closeInstance();
            }
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
    }

    // Runs the message directly on the handler's thread; otherwise posts it and waits on msg.obj until handled.
    private static void sendAndWait(Handler handler, Message msg) throws InterruptedException {
        // On the handler's own thread, waiting would block the thread that must handle the
        // message, so it is dispatched inline.
        if (Looper.myLooper() == handler.getLooper()) {
            handler.dispatchMessage(msg);
            return;
        }
        Object waitObj = msg.obj;
        if (waitObj != null) {
            // Sending while holding the monitor means handleMessage, which must take the same
            // monitor to notify, cannot notify before this thread is waiting.
            synchronized (waitObj) {
                handler.sendMessage(msg);
                // Returns on notify or after 7 s, whichever comes first, with no sign of which.
                msg.obj.wait(7000L);
            }
            return;
        }
        // No wait token, so the message is sent without waiting.
        handler.sendMessage(msg);
    }

    private void initViews() {
        rootView = findViewById(R.id.root);
        imageView = (ImageView) rootView.findViewById(R.id.image);
        progressBar = (ProgressBar) rootView.findViewById(android.R.id.progress);
        imageLoader = ((VeldeRexAppImpl) getApplication()).getImageLoader();
        // Images are downsampled by an integer factor and decoded as RGB_565, 2 bytes per pixel
        // instead of 4, to cut memory; EXIF orientation is applied and a 300 ms fade-in is used.
        displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).considerExifParams(true).resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)).build();
        setupSystemUiListener();
        // Starts with the system bars hidden.
        ViewUtils.setSystemUiVisible(imageView, false);
        initActivity(this);
    }

    /**
     * Finishes and clears instance only while it is still the published one, so destroying an old
     * activity does not unpublish its replacement; notifyAll wakes openSession, which sees null
     * and retries or gives up.
     */
    private void releaseCurrentInstance() {
        synchronized (lock) {
            if (!isFinishing()) {
                finish();
            }
            if (instance == this) {
                instance = null;
                lock.notifyAll();
            }
        }
    }

    private void loadImage(String uri) {
        // Marks the session playing before the load starts.
        MirrorSession.setState(sessionId, MirrorSession.STATE_PLAYING, false);
        imageLoader.displayImage(uri, imageView, displayOptions, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingStarted(String s, View v) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View v, FailReason failReason) {
                String message = null;
                // Maps each listed failure type to a short user-facing message.
                switch (failReason.getType()) {
                    case IO_ERROR:
                        message = "Input/Output error";
                        break;
                    case DECODING_ERROR:
                        message = "Image can't be decoded";
                        break;
                    case NETWORK_DENIED:
                        message = "Downloads are denied";
                        break;
                    case OUT_OF_MEMORY:
                        message = "Out Of Memory error";
                        break;
                    case UNKNOWN:
                        message = "Unknown error";
                        break;
                }
                Toast.makeText(AirPlayImageActivity.this, message, Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String s, View v, Bitmap bitmap) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Blanks the view and arms the 7-second close timer; unless a new image cancels it, the
     * activity then finishes.
     */
    private void clearImageView() {
        imageView.setImageBitmap(null);
        scheduleTimeout(false);
    }

    /**
     * Posted by the visibility listener to hide the bars again.
     */
    private Runnable hideSystemUiRunnable = new Runnable() {

        @Override
        public void run() {
            ViewUtils.setSystemUiVisible(imageView, false);
        }
    };

    private void setupSystemUiListener() {
        try {
            if (ViewUtils.supportsSystemUi) {
                imageView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        try {
                            // XOR gives the changed flags: old 0x2 (HIDE_NAVIGATION) and new 0x0
                            // give diff 0x2 with the flag now clear, so the re-hide is scheduled.
                            int diff = systemUiVisibility ^ visibility;
                            systemUiVisibility = visibility;
                            // Fires only when SYSTEM_UI_FLAG_HIDE_NAVIGATION changes from set to
                            // clear, and then hides the system UI again 3 s later.
                            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                handler.postDelayed(hideSystemUiRunnable, 3000L);
                            }
                        } catch (Throwable e) {
                        }
                    }
                });
            }
        } catch (Throwable e) {
        }
    }

    private static void openSession(long sessionId)  {
        try {
            synchronized (lock) {
                // A finishing instance counts as absent, so a new activity is launched.
                if (instance == null || instance.isFinishing()) {
                    instance = null;
                    // Up to three launches, each waiting at most 7 s for onCreate to publish and
                    // notify; lock.wait releases lock so onCreate can take it.
                    for (int i = 3; instance == null; i--) {
                        if (i <= 0) {
                            break;
                        }
                        Context appContext = VeldeRexAppImpl.getInstance();
                        Intent intent = new Intent(appContext, AirPlayImageActivity.class);
                        intent.putExtra("session_id", sessionId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                        try {
                            lock.wait(7000L);
                        } catch (InterruptedException ex) {
                            Log.d(TAG, "", ex);
                        }
                    }
                    if (instance == null) {
                        Log.e(TAG, "Failed to initialize AirPlayImageActivity");
                    }
                } else {
                    // Reuses the live activity: rebinds it to the new session and cancels any
                    // pending close.
                    instance.sessionId = sessionId;
                    instance.scheduleTimeout(true);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Unlike releaseCurrentInstance, clears instance without notifying lock.
     */
    private static void closeInstance(){
        try {
            synchronized (lock) {
                if (instance != null) {
                    instance.finish();
                    instance = null;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Always drops any pending close first, so at most one ACTION_CLOSE_UI is queued; cancel=true
     * stops there, false re-arms it 7 s out.
     */
    private void scheduleTimeout(boolean cancel)  {
        synchronized (lock) {
            handler.removeMessages(ACTION_CLOSE_UI);
            if (!cancel) {
                Message msg = handler.obtainMessage(ACTION_CLOSE_UI);
                handler.sendMessageDelayed(msg, 7000);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // STREAM_MUSIC, so volume keys adjust media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Window window = getWindow();
        // requestFeature must run before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Turns off the hardware button backlight while the image shows.
        attrs.buttonBrightness = 0.0f;
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(attrs);
        window.setBackgroundDrawable(null);
        // 0 if launched without the extra.
        sessionId = getIntent().getLongExtra("session_id", 0);
        setContentView(R.layout.airplay_image_player);
        initViews();
        // Publishes under lock and wakes openSession, which waits for instance to become non-null.
        synchronized (lock) {
            instance = this;
            lock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCurrentInstance();
        // Drops the pending close and any queued re-hide so none runs after destruction.
        handler.removeCallbacksAndMessages(null);
    }
}
