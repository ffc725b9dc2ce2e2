/*
 * Shows a full-screen video surface for one mirroring session and coordinates a single live
 * activity across threads. Static calls from other threads start, finish or wait for the activity
 * through the static instance, guarded by LOCK. launch finishes any current activity, starts a new
 * one and blocks until onCreate publishes itself and notifies. onDestroy clears the instance and
 * notifies awaitFinished. Video sizes are stored in fields and applied on the main thread by
 * MessageHandler, which also refreshes an FPS label each second. The created Surface goes to
 * player.ActivePlayerHolder by session id, and the player is released when the session ends or
 * stops.
 */
package com.velderex.receiver.app;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Rational;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderex.receiver.lite.R;

import java.lang.ref.WeakReference;

import app.core.AppSettings;
import app.core.DeviceProfile;
import app.core.PictureInPictureFactory;
import app.core.ViewUtils;

public class CastMirrorActivity extends BaseActivity implements video.SurfaceListener {

    private static final String TAG = "CastMirrorActivity";

    /**
     * Set in onCreate and cleared by finishActivity or onDestroy; volatile so that
     * updateVideoSize, which reads it without LOCK, sees the latest activity.
     */
    private static volatile CastMirrorActivity instance;
    /**
     * Guards writes to instance and is the monitor for the wait/notify handshake between
     * launchActivity or awaitFinished and onCreate or onDestroy.
     */
    private static final Object LOCK = new Object();

    /**
     * Built during construction on the main thread, so its messages run on the main looper.
     */
    private final Handler handler = new MessageHandler(this);

    private long sessionId;
    /**
     * Written by updateVideoSize on the caller's thread and read on the handler thread; they stay
     * 0 until the first update, which keeps picture-in-picture off.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoRotation;
    /**
     * Last reported system UI flags; XOR with a new value gives the bits that changed.
     */
    private int systemUiVisibility = 0;

    private View surfaceView;
    private View maskView;
    private TextView fpsText;
    private AppSettings settings;
    private video.VideoLayout videoLayout;

    public static void launch(long sessionId) {
        // Only one mirror activity runs at a time
        finishActivity();
        launchActivity(sessionId);
    }

    public static void stopSession(long sessionId) {
        // Checked and finished under LOCK, so an activity that a new session publishes meanwhile
        // is not the one finished.
        synchronized (LOCK) {
            CastMirrorActivity activity = instance;
            if (activity != null && activity.sessionId == sessionId) {
                finishActivity();
            }
        }
    }

    /**
     * The fields are written before the message is sent, so the handler reads the new values; if
     * no activity is live, the update is dropped.
     */
    public static void updateVideoSize(long sessionId, int videoWidth, int videoHeight, int videoRotation) {
        try {
            CastMirrorActivity activity = instance;
            if (activity != null) {
                activity.videoWidth = videoWidth;
                activity.videoHeight = videoHeight;
                activity.videoRotation = videoRotation;

                Handler h = activity.handler;
                // obj is null here, so dispatchAndWait only queues the message unless the caller
                // is already on the handler's thread.
                Message msg = Message.obtain(h, 1);
                dispatchAndWait(h, msg);
            }
        }
        catch (Throwable x) {
            Log.e(TAG, "", x);
        }
    }

    /**
     * On the handler's own thread the message runs at once, since waiting there would block the
     * thread that must handle it. With an obj it waits up to 7 seconds for handleMessage to notify
     * it; otherwise it only sends.
     */
    private static void dispatchAndWait(Handler h, Message msg) throws InterruptedException {
        if (Looper.myLooper() == h.getLooper()) {
            h.dispatchMessage(msg);
        }
        else if (msg.obj != null) {
            // The monitor is taken before sending, so the handler's notifyAll cannot fire before
            // wait starts; wait releases the monitor while it blocks.
            synchronized (msg.obj) {
                h.sendMessage(msg);
                msg.obj.wait(7000L);
            }
        }
        else {
            h.sendMessage(msg);
        }
    }

    private void setupViews() {
        video.MirrorSurfaceView mirrorSurface = new video.MirrorSurfaceView(this);
        surfaceView = mirrorSurface;
        mirrorSurface.setSurfaceListener(this);
        // The same view serves as the surface, its listener source and the layout that scales
        // video.
        videoLayout = (video.VideoLayout) surfaceView;

        RelativeLayout root = (RelativeLayout) findViewById(R.id.root);

        maskView = root.findViewById(R.id.mask);
        fpsText = (TextView) root.findViewById(R.id.fps);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Index 0 puts the surface beneath the mask and FPS views from the layout.
        root.addView(surfaceView, 0, rlp);

        initActivity(this);
        ViewUtils.setSystemUiVisible(surfaceView, false);
        setupSystemUiListener();

        // First FPS refresh comes after one second; updateFps then reschedules itself.
        if (fpsText != null && settings.isFpsDisplayEnabled()) {
            fpsText.setVisibility(View.VISIBLE);
            Message msg = Message.obtain(handler, 2); // MSG_UPDATE_FPS
            handler.sendMessageDelayed(msg, 1000L);
        }

        onViewsReady();
    }

    /**
     * Non-positive sizes are ignored; otherwise the picture-in-picture aspect is refreshed to
     * match the new video.
     */
    private void applyVideoSize(int videoWidth, int videoHeight, int videoRotation) {
        if (videoWidth > 0 && videoHeight > 0) {
            videoLayout.setVideoSize(videoWidth, videoHeight, videoRotation);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && settings.isPipSupportEnabled()) {
                buildPictureInPictureParams();
            }
        }
    }

    /**
     * Reads the player's FPS text, showing an empty label when it is null.
     */
    private void updateFps() {
        String fps = player.ActivePlayerHolder.getFpsInfo(true, true);
        if (fps == null) {
            fps = "";
        }
        fpsText.setText(fps);

        // Schedule next update after 1000 ms
        Message msg = Message.obtain(handler, 2); // MSG_UPDATE_FPS
        handler.sendMessageDelayed(msg, 1000);
    }

    private void setupSystemUiListener() {
        try {
            if (ViewUtils.supportsSystemUi) {
                final CastMirrorActivity owner = this;
                surfaceView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        try {
                            // Example: flags were HIDE_NAVIGATION and now are 0, so diff has that
                            // bit and the new value lacks it; the navigation bar has appeared and
                            // is hidden again after 3 seconds.
                            final int diff = owner.systemUiVisibility ^ visibility;
                            owner.systemUiVisibility = visibility;
                            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                // Navigation bar is visible
                                owner.handler.postDelayed(owner.hideSurfaceRunnable, 3000);
                            }
                        }
                        catch (Throwable ex) {
                        }
                    }
                });
            }
        }
        catch (Throwable ex) {
        }
    }

    /**
     * Starts a new activity only when none is live, then waits up to three rounds of 7 seconds for
     * onCreate to publish it. LOCK.wait releases LOCK, so onCreate can enter. On failure an error
     * is reported for the session.
     */
    private static void launchActivity(final long sessionId) {
        try {
            synchronized (LOCK) {
                // An activity that is already finishing counts as absent.
                if (instance == null || instance.isFinishing()) {
                    instance = null;
                    Context ctx = VeldeRexAppImpl.getInstance();
                    Intent activityIntent = new Intent(ctx, CastMirrorActivity.class);
                    activityIntent.putExtra("session_id", sessionId);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(activityIntent);

                    int count = 3;
                    // An interrupt or early wakeup also uses up one round.
                    while (instance == null && count-- > 0) { // Max 3 times
                        try {
                            LOCK.wait(7000L);
                        } catch (InterruptedException ex) {
                            Log.d(TAG, "", ex);
                        }
                    }
                    if (instance == null) {
                        Log.e(TAG, "Failed to initialize CastMirrorActivity");
                        player.ActivePlayerHolder.reportError(sessionId, "");
                    }
                }
            }
        }
        catch (Throwable ex) {
            Log.e(TAG, "", ex);
        }
    }

    /**
     * Clearing instance at once lets a following launchActivity start a new activity without
     * waiting for the old one's onDestroy.
     */
    private static void finishActivity() {
        try {
            synchronized (LOCK) {
                if (instance != null) {
                    instance.finish();
                    instance = null;
                }
            }
        }
        catch (Throwable ex) {
            Log.e(TAG, "", ex);
        }
    }

    /**
     * The aspect ratio follows the displayed orientation. Example: 1920x1080 at rotation 90 gives
     * 1080:1920.
     */
    private PictureInPictureParams buildPictureInPictureParams() {
        int width;
        int height;
        if (videoRotation == 90 || videoRotation == 270) {
            width = videoHeight;
            height = videoWidth;
        }
        else {
            width = videoWidth;
            height = videoHeight;
        }

        PictureInPictureParams pipParams =
                PictureInPictureFactory.newBuilder()
                        .setAspectRatio(new Rational(width, height))
                        .build();
        setPictureInPictureParams(pipParams);
        return pipParams;
    }

    /**
     * Blocks up to three rounds of 2 seconds for onDestroy to clear instance and notify, logging
     * if an activity remains.
     */
    public static void awaitFinished() {
        try {
            synchronized (LOCK) {
                int count = 3;
                while (instance != null && count-- > 0) {
                    try {
                        LOCK.wait(2000L);
                    }
                    catch (InterruptedException ex) {
                        Log.d(TAG, "", ex);
                    }
                }
                if (instance != null) {
                    Log.e(TAG, "AirMirrorActivity still alive");
                }
            }
        }
        catch (Throwable x) {
            Log.e(TAG, "", x);
        }
    }

    /**
     * Releases only while this is the published activity, so a replaced activity does not release
     * the player for its session.
     */
    @Override // BaseActivity
    protected void onSessionEnd() {
        if (instance == this) {
            player.ActivePlayerHolder.release(sessionId);
        }
    }

    @Override // BaseActivity
    protected void onSessionStop() {
        player.ActivePlayerHolder.release(sessionId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Window window = getWindow();
        // requestFeature must come before setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        window.setBackgroundDrawable(null);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing.
        sessionId = intent.getLongExtra("session_id", 0);
        settings = ((VeldeRexAppImpl) getApplication()).getPrefs();

        setContentView(R.layout.airmirror_player);
        setupViews();

        // Published after setupViews, so a woken launchActivity finds a fully built activity.
        synchronized (LOCK) {
            instance = this;
            LOCK.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        synchronized (LOCK) {
            // Only the published activity clears instance, so a newer activity stays registered.
            if (instance == this) {
                instance = null;
                LOCK.notifyAll();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        // On that device profile the player is also released when the activity stops.
        if (DeviceProfile.isNovoTech()) {
            player.ActivePlayerHolder.release(sessionId);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Picture-in-picture needs API 26, the setting and a known video size for the aspect
        // ratio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && settings.isPipSupportEnabled()
                && videoWidth > 0 && videoHeight > 0) {
            PictureInPictureParams pipParams = buildPictureInPictureParams();
            enterPictureInPictureMode(pipParams);
        }
    }

    @Override
    public void onSurfaceCreated(Surface surface) {
        // Hands the new surface to the session's player for rendering.
        player.ActivePlayerHolder.setSurface(sessionId, surface);
    }

    @Override
    public void onVideoStarted() {
    }

    /**
     * Holds the activity weakly so delayed FPS messages do not keep it alive. Messages for an
     * activity that is no longer instance are skipped, which ends its FPS loop.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference activityRef;

        MessageHandler(CastMirrorActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final CastMirrorActivity activity = (CastMirrorActivity) activityRef.get();
            final Object msgev = msg.obj;
            if (activity != null && activity == instance) {
                try {
                    switch (msg.what) {
                        case 1: { // MSG_APPLY_VIDEO_SIZE
                            activity.applyVideoSize(activity.videoWidth, activity.videoHeight, activity.videoRotation);
                            break;
                        }
                        case 2: { // MSG_UPDATE_FPS
                            activity.updateFps();
                            break;
                        }
                    }
                }
                catch (Throwable ex) {
                    Log.e(TAG, "", ex);
                }

                // Notifies even if handling threw, so a waiter in dispatchAndWait is not left
                // waiting for its timeout.
                if (msgev != null) {
                    synchronized (msgev) {
                        msgev.notifyAll();
                    }
                }
            }
            else if (msgev != null) {
                synchronized (msgev) {
                    msgev.notifyAll();
                }
            }
        }
    }

    /**
     * Hides the system UI again after the navigation bar has appeared.
     */
    private Runnable hideSurfaceRunnable = new Runnable() {
        @Override
        public void run() {
            ViewUtils.setSystemUiVisible(surfaceView, false);
        }
    };
}
