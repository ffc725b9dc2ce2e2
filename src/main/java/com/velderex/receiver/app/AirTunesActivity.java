/*
 * Shows a full-screen now-playing screen for an AirTunes audio stream. Metadata and album art
 * arrive through static setters that can be called from any thread: they store the values in
 * static fields, launch the activity when a track name arrives, and post messages to the live
 * instance's handler. The handler then updates the views on the UI thread and, once started,
 * repeats a one-second progress tick. The static lock guards instance and the handshake in which
 * launchActivity waits until onCreate publishes the new activity. Media keys and the end of the
 * screen's session are passed on to MirrorSession.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderex.receiver.lite.R;

import java.lang.ref.WeakReference;

import airplay.MirrorSession;
import app.core.ViewUtils;
import util.ByteArrayUtils;

@SuppressWarnings("deprecation")
public class AirTunesActivity extends BaseActivity {
    /**
     * Guards instance. launchActivity waits on it, and onCreate and onDestroy notify on it.
     */
    private static final Object lock = new Object();
    /**
     * The only activity allowed to update views or send commands; handleMessage and onKeyDown
     * compare against it. It is volatile because the static setters read it off the UI thread
     * without the lock.
     */
    private static volatile AirTunesActivity instance;
    /**
     * Metadata is kept statically, so a newly created activity can show values that arrived before
     * it existed.
     */
    private static String trackName;
    private static String albumName;
    private static String artistName;
    private static Bitmap albumArt;
    private static byte[] albumArtBytes;
    /**
     * Created with the activity, which Android constructs on the main thread, so the handler is
     * bound to the main looper.
     */
    private final Handler handler = new PlayerMessageHandler(this);
    private TextView trackNameView;
    private TextView albumNameView;
    private TextView artistNameView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageView albumView;
    private ProgressBar progressBar;
    private View rootView;
    private int systemUiVisibility = 0;

    private TextView fpsView;
    private boolean showFps;

    /**
     * Posted three seconds after the navigation bar appears, to hide the system UI again.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            ViewUtils.setSystemUiVisible(rootView, false);
        }
    };

    /**
     * Formats whole seconds as zero-padded minutes and seconds, with a leading minus for
     * negatives. For example, -75 becomes "-01:15", and 3725 becomes "62:05" because minutes are
     * not split into hours.
     */
    public static String formatTime(int time) {
        String sign = "";
        if (time < 0) {
            sign = "-";
        }

        time = Math.abs(time);
        int min = time / 60;
        int sec = time % 60;
        String strSec = sec < 10 ? "0" + String.valueOf(sec) : String.valueOf(sec);
        String strMin = min < 10 ? "0" + String.valueOf(min) : String.valueOf(min);
        return sign + strMin + ":" + strSec;
    }

    /**
     * albumArtBytes is kept here, so a later setAlbumArt with the same bytes still returns early;
     * release clears it as well.
     */
    public static void clearMetadata() {
        trackName = null;
        albumName = null;
        artistName = null;
        albumArt = null;
    }

    /**
     * Finishes any shown activity before the static state is dropped.
     */
    public static void release() {
        finishActivity();
        clearMetadata();

        albumArtBytes = null;
    }

    public static void setAlbumName(String name) {
        try {
            albumName = name;
            AirTunesActivity activity = instance;
            if (activity != null) {
                var m = android.os.Message.obtain(activity.handler, 1);
                sendMessageAndWait(activity.handler, m);
            }
        } catch (Throwable e) {
            Log.e("AirTunesActivity", "", e);
        }
    }

    /**
     * Decodes the image once and caches both the raw bytes and the bitmap, then asks the live
     * activity to redraw the art.
     */
    public static void setAlbumArt(byte[] imageData) {
        try {
            // Null or empty data leaves the current art in place.
            if (imageData == null || imageData.length == 0) {
                return;
            }

            // If the bytes equal the last accepted ones, the decode and redraw are skipped.
            if (ByteArrayUtils.contentEquals(imageData, albumArtBytes)) {
                return;
            }

            albumArtBytes = imageData;
            // BitmapFactory returns null for data it cannot decode, and updateAlbumArt then shows
            // the placeholder image.
            albumArt = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            AirTunesActivity activity = instance;
            if (activity != null) {
                Message m = android.os.Message.obtain(activity.handler, 2);
                sendMessageAndWait(activity.handler, m);
            }
        } catch (Throwable e) {
            Log.e("AirTunesActivity", "", e);
        }
    }

    public static void setArtistName(String name) {
        try {
            artistName = name;
            AirTunesActivity activity = instance;
            if (activity != null) {
                var m = android.os.Message.obtain(activity.handler, 1);
                sendMessageAndWait(activity.handler, m);
            }
        } catch (Throwable e) {
            Log.e("AirTunesActivity", "", e);
        }
    }

    /**
     * A non-empty name first brings the screen up, which can block the caller for up to three
     * launch attempts of seven seconds each. A null or empty name only updates the stored text.
     */
    public static void setTrackName(String name) {
        try {
            trackName = name;

            if (!TextUtils.isEmpty(name)) {
                launchActivity();
            }
            AirTunesActivity activity = instance;
            if (activity != null) {
                var m = android.os.Message.obtain(activity.handler, 1);
                sendMessageAndWait(activity.handler, m);
            }
        } catch (Throwable e) {
            Log.e("AirTunesActivity", "", e);
        }
    }

    /**
     * Delivers msg to the handler and, when msg.obj is set, blocks up to seven seconds until
     * handleMessage notifies on that object.
     */
    private static void sendMessageAndWait(Handler handler, Message msg) throws InterruptedException {
        // On the handler's own thread the message is handled inline, because waiting there would
        // block the very looper that has to process it.
        if (Looper.myLooper() == handler.getLooper()) {
            handler.dispatchMessage(msg);
            return;
        }
        // The object is locked before sending, so the handler's notifyAll cannot slip in before
        // this thread starts waiting.
        Object lock = msg.obj;
        if (lock != null) {
            //noinspection SynchronizationOnLocalVariableOrMethodParameter
            synchronized (lock) {
                handler.sendMessage(msg);
                msg.obj.wait(7 * 1000);
            }
        } else {
            handler.sendMessage(msg);
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.root);
        trackNameView = findViewById(R.id.trackname);
        albumNameView = findViewById(R.id.albumname);

        artistNameView = findViewById(R.id.artistname);
        albumView = findViewById(R.id.album);
        currentTimeView = findViewById(R.id.currenttime);
        totalTimeView = findViewById(R.id.totaltime);
        progressBar = findViewById(android.R.id.progress);

        fpsView = findViewById(R.id.fps);

        // The FPS preference is read once per activity, and updateProgress checks it on every
        // tick.
        showFps = VeldeRexAppImpl.getInstance().getPrefs().isFpsDisplayEnabled();
        if (fpsView != null && showFps) {
            fpsView.setVisibility(View.VISIBLE);
        }

        initActivity(this);
        ViewUtils.setSystemUiVisible(rootView, false);

        setupSystemUiListener();
    }

    private static boolean isPlayerActive() {
        return VeldeRexAppImpl.getInstance().getPrefs().isPlayerActive();
    }

    /**
     * Listens for system UI changes, so the navigation bar can be hidden again after the user
     * brings it up.
     */
    private void setupSystemUiListener() {
        try {
            if (ViewUtils.supportsSystemUi) {
                rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        try {
                            // The XOR keeps only the flags that changed. Together with the current
                            // value, that shows HIDE_NAVIGATION was just cleared, which means the
                            // bar became visible.
                            int delta = systemUiVisibility ^ visibility;
                            systemUiVisibility = visibility;
                            if ((delta & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                // soft navigation buttons is visible
                                handler.postDelayed(hideControlsRunnable, 3000);
                            }
                        } catch (Throwable e) {
                            // IGNORE
                        }
                    }
                });
            }
        } catch (Throwable e) {
            // IGNORE
        }
    }

    /**
     * Starts the activity unless a player is active or a live instance already exists. Each wait
     * releases the lock, so onCreate can take it, set instance and wake this loop. Up to three
     * attempts of seven seconds each, 21 seconds at most, are made before it logs a failure.
     */
    private static void launchActivity() {
        try {
            synchronized (lock) {
                if (isPlayerActive()) {
                    return;
                }

                if (instance != null && !instance.isFinishing()) {
                    return;
                }
                // A finishing instance counts as gone, so the loop below starts a new one.
                instance = null;

                for (int i = 3; i > 0 && instance == null; i--) {
                    // send intent
                    Context context = VeldeRexAppImpl.getInstance();
                    Intent intent = new Intent(context, AirTunesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    // wait for max 7s
                    try {
                        lock.wait(7 * 1000);
                    } catch (InterruptedException e) {
                        Log.d("AirTunesActivity", "", e);
                    }
                }

                if (instance == null) {
                    Log.e("AirTunesActivity", "Failed to initialize AirTunesActivity");
                }
            }
        } catch (Throwable e) {
            Log.e("AirTunesActivity", "", e);
        }
    }

    /**
     * Clearing instance under the lock stops handler messages and key commands from reaching the
     * finishing activity.
     */
    private static void finishActivity() {
        try {
            synchronized (lock) {
                if (instance != null) {
                    instance.finish();
                    instance = null;
                }
            }
        } catch (Throwable e) {
            Log.e("AirTunesActivity", "", e);
        }
    }

    private void updateAlbumArt() {
        Bitmap art = albumArt;
        if (art != null) {
            albumView.setImageBitmap(art);
        } else {
            albumView.setImageResource(R.drawable.no_album_art);
        }
    }

    /**
     * Rounds position and duration to whole seconds, so 12.6 becomes 13. The bar is filled in
     * proportion: with max 1000, current 30 and total 120, progress is 250. A total of zero or
     * less gives an empty bar.
     */
    private void updateProgress() {
        try {
            int current = (int) (MirrorSession.getPosition() + 0.5);
            int total = (int) (MirrorSession.getDuration() + 0.5);

            currentTimeView.setText(formatTime(current));
            totalTimeView.setText(formatTime(total));

            int max = progressBar.getMax();
            if (total > 0) {
                progressBar.setProgress(max * current / total);
            } else {
                progressBar.setProgress(0);
            }

            if (fpsView != null && showFps) {
                String text = MirrorSession.getFpsText(false, true);
                text = text == null ? "" : text;
                fpsView.setText(text);
            }

            // reschedule the progress update in one second
            handler.removeMessages(3);
            // Removing any pending tick first keeps a single one-second chain, even though
            // updateMetadataViews also calls this method.
            var m = handler.obtainMessage(3);
            handler.sendMessageDelayed(m, 1000);
        } catch (Throwable e) {
            Log.e("AirTunesActivity", Log.getStackTraceString(e));
        }
    }

    /**
     * Fields are copied to locals because the static setters may replace them from another thread
     * while the views are being filled. null is shown as an empty string.
     */
    private void updateMetadataViews() {
        String track = trackName;
        String album = albumName;
        String artist = artistName;
        trackNameView.setText(track == null ? "" : track);
        albumNameView.setText(album == null ? "" : album);
        artistNameView.setText(artist == null ? "" : artist);
        updateProgress();
    }

    @Override
    protected void onSessionEnd() {
        // Only the current instance ends the session, so a replaced activity closing late does not
        // stop the new one's stream.
        if (instance == this) {
            MirrorSession.stopSession(false, true, false);
        }
    }

    /** The user closed the screen: the audio session ends. */
    @Override
    protected void onSessionStop() {
        MirrorSession.stopSession(false, true, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Window window = getWindow();
        // requestFeature has to come before setContentView, otherwise Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.buttonBrightness = 0;
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(lp);

        setContentView(R.layout.airtunes_player);

        initViews();
        updateMetadataViews();
        updateAlbumArt();

        // instance is published only after the views exist, so handler messages gated on instance
        // never reach unset views. notifyAll releases launchActivity.
        synchronized (lock) {
            instance = this;
            lock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the pending progress tick and the hide-controls runnable so neither runs against
        // a destroyed activity.
        handler.removeCallbacksAndMessages(null);

        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        var lock = AirTunesActivity.lock;
        synchronized (lock) {
            // A newer activity may already have replaced instance; only this activity's own entry
            // is cleared.
            if (instance == this) {
                instance = null;
                lock.notifyAll();
            }
        }
    }

    /**
     * Rewind, play/pause and fast-forward map to previtem, playpause and nextitem. Other keys, and
     * any key on an activity that is not current, go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String command = null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                command = "previtem";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                command = "playpause";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                command = "nextitem";
                break;
        }
        if (command != null && instance == this) {
            MirrorSession.sendCommand(command);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Static, holding the activity through a WeakReference, so pending messages do not keep a
     * destroyed activity reachable.
     */
    private static class PlayerMessageHandler extends Handler {

        private final WeakReference activityRef;

        PlayerMessageHandler(AirTunesActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // What 1 redraws the metadata and progress, what 2 the album art and what 3 is the
            // progress tick. Any other value does nothing.
            var activity = (AirTunesActivity) activityRef.get();
            Object lock = msg.obj;

            // Updates happen only while this activity is the current instance.
            if (activity != null && activity == instance) {
                try {
                    switch (msg.what) {
                        case 1: // metadata
                            activity.updateMetadataViews();
                            break;
                        case 3: // progress
                            activity.updateProgress();
                            break;
                        case 2: // album art
                            activity.updateAlbumArt();
                            break;
                        default:

                            break;
                    }
                } catch (Throwable e) {
                    Log.e("AirTunesActivity", "", e);
                }

                if (lock != null) {
                    //noinspection SynchronizationOnLocalVariableOrMethodParameter
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            } else {
                // The waiting sender is notified even when no update was made, so it is not held
                // for the full seven seconds.
                if (lock != null) {
                    //noinspection SynchronizationOnLocalVariableOrMethodParameter
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        }
    }

}
