/*
 * Full-screen player that shows media sent by a remote controller: audio with track details,
 * images, and video either in an embedded view or handed to an external app. Other threads drive
 * it through the static post methods. Each one turns a command into a handler message and blocks
 * for up to seven seconds until the UI thread has run it. One live activity is tracked in the
 * static instance field under lock, and ensureInstance launches it when needed. Play state,
 * position and duration are mirrored into PlaybackController. After a stop, error, completion or
 * failed image load, the activity finishes itself seven seconds later unless a new load cancels
 * that.
 */
package com.velderex.receiver.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velderex.receiver.lite.R;
import com.velderex.vplayer.widget.OverlayMediaController;
import com.velderex.vplayer.widget.VideoViewEx;

import java.lang.ref.WeakReference;

import app.core.AppContainer;
import app.core.AppSettings;
import app.core.MediaTags;
import app.core.ViewUtils;
import didl.MediaItem;
import player.AudioPlayer;
import player.AudioPlayerListener;
import renderer.PlaybackController;

public class DMRActivity extends BaseActivity implements VideoViewEx.OnPreparedListener, VideoViewEx.OnErrorListener,
        VideoViewEx.OnCompletionListener, VideoViewEx.OnTimedTextListener, OverlayMediaController.OverlayListener,
        AudioPlayerListener.OnPreparedListener, AudioPlayerListener.OnErrorListener,
        AudioPlayerListener.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {
    private final static String TAG = "DMRActivity";

    /**
     * The activity that currently accepts commands, or null. It is set at the end of onCreate and
     * cleared by releaseActivity or finishInstance. It is volatile so the static post methods on
     * other threads see the latest value without taking the lock.
     */
    private static volatile DMRActivity instance;
    /**
     * Monitor that guards changes to instance. ensureInstance waits on it, and onCreate and
     * releaseActivity notify it.
     */
    private static final Object lock = new Object();

    private String mediaPath;
    private String mimeType;
    private MediaItem mediaItem;

    /**
     * All commands go through this handler so that view and player calls run on the main looper,
     * whichever thread posted them.
     */
    private final Handler handler = new ActivityHandler(this);
    private static final int MSG_LOAD = 1;
    private static final int MSG_RESUME = 2;
    private static final int MSG_PAUSE = 3;
    private static final int MSG_STOP = 4;
    private static final int MSG_SEEK = 5;
    private static final int MSG_VOLUME = 6;
    private static final int MSG_MUTE = 7;
    private static final int MSG_PROGRESS = 8;
    private static final int MSG_FINISH = 9;

    /**
     * Milliseconds used in three places: the longest a caller blocks in sendAndWait, each launch
     * wait in ensureInstance, and the delay before a scheduled finish.
     */
    private static final int TIMEOUT = 7000;

    // 1 = audio, 2 = image, 3 = video
    private int mediaType = 0;

    // 0 = playing, 1 = paused, 2 = loading, 3 = stopped, -1 = none
    private int playState = -1;
    /**
     * Static so that mute and volume outlive one activity; initViews applies them to each new
     * instance.
     */
    private static boolean muted = false;
    /**
     * Volume as a fraction from 0 to 1, taken from the 0 to 100 value given to postVolume; 50
     * becomes 0.5.
     */
    private static float savedVolume = 1.0f;

    private View rootView;
    private AudioPlayer audioPlayer;
    private VideoViewEx videoView;
    private View progressIndicator;
    private OverlayMediaController mediaController;
    private TextView subtitleView;
    private SubtitleDialog subtitleDialog;
    /**
     * True when the subtitle dialog paused a playing video, so closing the dialog restarts it.
     */
    private boolean resumeAfterSubtitle = false;

    private AppSettings settings;
    private boolean useExternalPlayer;
    private AudioManager audioManager;
    private boolean audioFocusHeld;

    private View audioRoot;
    private TextView trackName;
    private TextView albumName;
    private TextView artistName;
    private ImageView albumArt;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar audioProgress;
    private View imageRoot;
    private ImageView imageView;
    private ProgressBar imageProgress;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private View videoRoot;

    /**
     * Each command method creates its own sync object. The handler notifies it after running the
     * command, which lets the caller return as soon as the work is done instead of always waiting
     * the full timeout. If no activity exists, the command is dropped.
     */
    public static void postResume() {
        try {
            DMRActivity activity = instance;
            if (activity != null) {
                final Object sync = new Object();
                final Message msg = Message.obtain(activity.handler, MSG_RESUME);
                msg.obj = sync;
                sendAndWait(activity.handler, msg);
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    public static void postPause() {
        try {
            DMRActivity activity = instance;
            if (activity != null) {
                final Object sync = new Object();
                final Message msg = Message.obtain(activity.handler, MSG_PAUSE);
                msg.obj = sync;
                sendAndWait(activity.handler, msg);
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    public static void postStop() {
        try {
            DMRActivity activity = instance;
            if (activity != null) {
                final Object sync = new Object();
                final Message msg = Message.obtain(activity.handler, MSG_STOP);
                msg.obj = sync;
                sendAndWait(activity.handler, msg);
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    public static void postSeek(float posSec) {
        try {
            DMRActivity activity = instance;
            if (activity != null) {
                final Object sync = new Object();
                final Message msg = Message.obtain(activity.handler, MSG_SEEK);
                msg.obj = sync;
                // arg1 holds whole seconds. 12.7 s becomes 12, and seekToSeconds turns it into 12000 ms.
                msg.arg1 = (int) posSec;
                sendAndWait(activity.handler, msg);
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    public static void postVolume(float volume) {
        try {
            // The volume is stored even when no activity exists, so the next instance starts at
            // this level.
            savedVolume = volume / 100.0f;
            DMRActivity activity = instance;
            if (activity != null) {
                final Object sync = new Object();
                final Message msg = Message.obtain(activity.handler, MSG_VOLUME);
                msg.obj = sync;
                sendAndWait(activity.handler, msg);
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    public static void postMute(int muted) {
        try {
            // Only 1 mutes; any other value unmutes.
            DMRActivity.muted = muted == 1;
            DMRActivity activity = instance;
            if (activity != null) {
                final Object sync = new Object();
                final Message msg = Message.obtain(activity.handler, MSG_MUTE);
                msg.obj = sync;
                sendAndWait(activity.handler, msg);
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    /**
     * Loads a new item, launching the activity first if necessary. Unlike the other commands, the
     * request object itself is the message object, so it also serves as the wait monitor.
     */
    public static void postLoad(PlaybackController.PlaybackRequest req) {
        try {
            // For video, the current activity is closed first, so each video load gets a fresh
            // instance.
            if (req.mediaType == 3) {
                finishInstance();
            }
            // Either starts a new activity and waits for it, or cancels a pending self-finish on
            // the existing one.
            ensureInstance();
            DMRActivity activity = instance;
            if (activity != null) {
                final Message msg = Message.obtain(activity.handler, DMRActivity.MSG_LOAD);
                msg.obj = req;
                sendAndWait(activity.handler, msg);
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    /**
     * Static and holding only a weak reference, so queued or delayed messages do not keep a
     * destroyed activity alive.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference activityRef;

        ActivityHandler(DMRActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DMRActivity activity = (DMRActivity) this.activityRef.get();
            final Object syncObj = msg.obj;
            // Messages are handled only by the activity that is still the current instance. A
            // replaced activity ignores them but still notifies the waiter, so the caller does not
            // sit out the full timeout.
            if (activity != null && activity == instance) {
                try {
                    switch (msg.what) {
                    case MSG_FINISH:
                        activity.releaseActivity();
                        break;
                    case MSG_PAUSE:
                        activity.pausePlayback();
                        break;
                    case MSG_RESUME:
                        activity.resumePlayback();
                        break;
                    case MSG_SEEK:
                        activity.seekToSeconds(msg.arg1);
                        break;
                    case MSG_STOP:
                        activity.stopPlayback();
                        break;
                    case MSG_VOLUME:
                        activity.applyVolume();
                        break;
                    case MSG_MUTE:
                        activity.applyMute();
                        break;
                    case MSG_LOAD:
                        activity.loadMedia((PlaybackController.PlaybackRequest) msg.obj);
                        break;
                    case MSG_PROGRESS:
                        activity.scheduleProgressUpdate();
                        break;
                    default:
                        break;
                    }
                } catch (Throwable t) {
                    Log.e(DMRActivity.TAG, "", t);
                }
                // MSG_PROGRESS and MSG_FINISH are posted internally with no object, so they have
                // nothing to notify.
                if (syncObj != null) {
                    synchronized (syncObj) {
                        syncObj.notifyAll();
                    }
                }
            } else if (syncObj != null) {
                synchronized (syncObj) {
                    syncObj.notifyAll();
                }
            }
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds. For example, 3725000 ms gives 3725 s,
     * which is 1 h, 2 min and 5 s and uses the hour format. 65000 ms gives 0 h, 1 min and 5 s and
     * uses the shorter minutes-and-seconds format.
     */
    public static String formatTime(Context ctx, int milliseconds) {
        final int sec = milliseconds / 1000;

        int hr = sec / 3600;
        int min = (sec - hr * 3600) / 60;
        int seconds = sec - hr * 3600 - min * 60;

        if(hr == 0) {
            return String.format(ctx.getString(R.string.details_ms), min, seconds);
        } else {
            return String.format(ctx.getString(R.string.details_hms), hr, min, seconds);
        }
    }

    @Override
    public void onOverlayShown() {
        ViewUtils.setSystemUiVisible(rootView, true);
    }

    @Override
    public void onOverlayHidden() {
        ViewUtils.setSystemUiVisible(rootView, false);
    }

    /**
     * Every path returns true. The state change and self-finish happen only while this activity is
     * current and showing video, so a late callback from a replaced instance or another media type
     * is ignored.
     */
    @Override
    public boolean onError(VideoViewEx v, int what, int extra) {
        Log.e(TAG, "onError(" + v + "," + what + "," + extra + ")");
        progressIndicator.setVisibility(View.GONE);
        if (mediaType != 3) {
            return true;
        }
        if (instance != this) {
            return true;
        }
        setPlayState(3);
        scheduleFinish(false);
        return true;
    }

    @Override
    public void onCompletion(VideoViewEx v) {
        Log.d(TAG, "onCompletion(" + v + ")");
        progressIndicator.setVisibility(View.GONE);
        if (mediaType != 3) {
            return;
        }
        if (instance != this) {
            return;
        }
        setPlayState(3);
        scheduleFinish(false);
    }

    @Override
    public void onPrepared(VideoViewEx v) {
        Log.d(TAG, "onPrepared(" + v + ")");
        progressIndicator.setVisibility(View.GONE);
        if (mediaType != 3) {
            return;
        }
        if (instance != this) {
            return;
        }
        // A prepared item moves from loading (2) to stopped (3), not to playing; playback starts
        // only when a resume command arrives.
        if (playState == 2) {
            setPlayState(3);
        }
        updateDuration();
    }

    @Override
    public void onTimedText(VideoViewEx v, String text) {
        subtitleView.setText(Html.fromHtml(text));
    }

    @Override
    public void onPrepared(AudioPlayerListener player) {
        Log.d(TAG, "onPrepared(" + player + ")");
        if (mediaType != 1) {
            return;
        }
        if (instance != this) {
            return;
        }
        if (playState == 2) {
            setPlayState(3);
        }
        updateDuration();
    }

    @Override
    public void onError(AudioPlayerListener player, int what, int extra) {
        Log.e(TAG, "onError(" + player + "," + what + "," + extra + ")");
        if (mediaType != 1) {
            return;
        }
        if (instance != this) {
            return;
        }
        setPlayState(3);
        scheduleFinish(false);
    }

    @Override
    public void onCompletion(AudioPlayerListener player) {
        Log.d(TAG, "onCompletion(" + player + ")");
        if (mediaType != 1) {
            return;
        }
        if (instance != this) {
            return;
        }
        setPlayState(3);
        scheduleFinish(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ", " + data + ")");
        if (mediaType != 3) {
            return;
        }
        if (instance != this) {
            return;
        }
        setPlayState(3);
        scheduleFinish(false);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            Log.d(TAG, "onAudioFocusChange: " + focusChange);
            if (this.playState != 0) {
                return;
            }
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (mediaType == 1) {
                    audioPlayer.start();
                } else if (mediaType == 3) {
                    if (!useExternalPlayer) {
                        videoView.start();
                    }
                }
            } else {
                if (mediaType == 1) {
                    audioPlayer.pause();
                } else if (mediaType == 3) {
                    if (!useExternalPlayer) {
                        videoView.pause();
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes the hardware volume keys to the music stream, which is the stream
        // requestAudioFocus asks for.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final Window w = getWindow();
        w.requestFeature(Window.FEATURE_NO_TITLE);
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.buttonBrightness = 0;
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        w.setAttributes(lp);
        w.setBackgroundDrawable(null);

        settings = ((AppContainer) getApplication()).getPrefs();
        // player type 3 hands video over to an external player
        useExternalPlayer = settings.getPlayerType() == 3;

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        setContentView(R.layout.dmr);
        initViews();

        // The instance is published only after the views exist, so handler commands never see
        // unset fields. notifyAll wakes ensureInstance, which is waiting on the lock.
        synchronized (lock) {
            instance = this;
            lock.notifyAll();
        }
    }

    /**
     * Looks up the three panels (audio, image and video), wires this activity as listener for both
     * players and the overlay controller, and applies the stored subtitle, decoder and volume
     * settings.
     */
    private void initViews() {
        rootView = findViewById(R.id.root);
        audioRoot = findViewById(R.id.audio_root);
        trackName = (TextView) audioRoot.findViewById(R.id.trackname);
        albumName = (TextView) audioRoot.findViewById(R.id.albumname);
        artistName = (TextView) audioRoot.findViewById(R.id.artistname);
        albumArt = (ImageView) audioRoot.findViewById(R.id.album);
        currentTimeText = (TextView) audioRoot.findViewById(R.id.currenttime);
        totalTimeText = (TextView) audioRoot.findViewById(R.id.totaltime);
        audioProgress = (ProgressBar) audioRoot.findViewById(android.R.id.progress);
        audioPlayer = new AudioPlayer(this);
        audioPlayer.setOnPreparedListener(this);
        audioPlayer.setOnErrorListener(this);
        audioPlayer.setOnCompletionListener(this);
        // The external player type is not passed to the in-app players.
        if (!useExternalPlayer) {
            audioPlayer.setPlayerType(settings.getPlayerType());
        }
        audioPlayer.setUseMediaCodec(settings.isMediaCodecEnabled());

        imageRoot = findViewById(R.id.image_root);
        imageView = (ImageView) imageRoot.findViewById(R.id.image);
        imageProgress = (ProgressBar) imageRoot.findViewById(android.R.id.progress);
        imageLoader = ((AppContainer) getApplication()).getImageLoader();
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
                .considerExifParams(true).resetViewBeforeLoading(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300))
                .build();

        videoRoot = findViewById(R.id.video_root);
        videoView = (VideoViewEx) videoRoot.findViewById(R.id.surface_view);
        progressIndicator = videoRoot.findViewById(R.id.progress_indicator);
        mediaController = (OverlayMediaController) videoRoot.findViewById(R.id.media_controller);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        mediaController.setOverlayListener(this);
        videoView.setMediaController(mediaController);
        videoView.setOnTimedTextListener(this);
        subtitleView = (TextView) videoRoot.findViewById(R.id.subtitle_view);
        videoView.setSubtitleEnabled(settings.isSubtitleEnabled());
        subtitleView.setTextSize(settings.getSubtitleSize());
        if (settings.isSubtitleBackgroundEnabled()) {
            subtitleView.setBackgroundColor(settings.getSubtitleBackgroundColor());
        }
        subtitleDialog = new SubtitleDialog();
        mediaController.setSubtitleListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSubtitleClick();
            }
        });
        if (!useExternalPlayer) {
            videoView.setPlayerType(settings.getPlayerType());
        }

        videoView.setUseMediaCodec(settings.isMediaCodecEnabled());
        videoView.setSurfaceView(settings.isTextureViewEnabled());

        setUiVisibilityListener();

        ViewUtils.setSystemUiVisible(rootView, false);
        BaseActivity.initActivity(this);
        updateViewVisibility();

        // Applies the static mute and volume state, which an earlier instance or a command sent
        // before launch may have set.
        if (muted) {
            audioPlayer.setVolume(0.0f);
            videoView.setVolume(0.0f);
        } else {
            audioPlayer.setVolume(savedVolume);
            videoView.setVolume(savedVolume);
        }
    }

    private void onSubtitleClick() {
        showSubtitleDialog();
    }

    /**
     * Pauses a playing video while the dialog is open. Picking a subtitle or dismissing the dialog
     * resumes it only if this method paused it.
     */
    private void showSubtitleDialog() {
        if (videoView.isPlaying()) {
            videoView.pause();
            resumeAfterSubtitle = true;
        } else {
            resumeAfterSubtitle = false;
        }
        subtitleDialog.setSubtitleListener(new SubtitleDialog.SubtitleListener() {
            public void onSubtitleSelected(String subtitleUrl) {
                videoView.setSubtitleEnabled(true);
                setSubtitle(subtitleUrl);
                if (resumeAfterSubtitle) {
                    videoView.start();
                    resumeAfterSubtitle = false;
                }
                subtitleDialog.dismiss();
            }

            public void onDismiss() {
                if (resumeAfterSubtitle) {
                    videoView.start();
                    resumeAfterSubtitle = false;
                }
            }
        });
        subtitleDialog.show(getSupportFragmentManager(), "subtitle");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Keeps the video's last volume for the next instance, unless muted or a newer instance
        // has already taken over.
        if (!muted && mediaType == 3) {
            if (instance == this || instance == null) {
                savedVolume = videoView.getVolume();
            }
        }

        // Clears pending progress and finish messages before the players are stopped, so none runs
        // against a torn-down activity.
        handler.removeCallbacksAndMessages(null);
        audioPlayer.stop();
        videoView.stopPlayback();
        // Closes the external player that loadMedia started with request code 1.
        if (mediaType == 3 && useExternalPlayer) {
            finishActivity(1);
        }

        releaseActivity();
    }

    /**
     * Called from a delayed MSG_FINISH and from onDestroy. Both paths are safe to repeat: finish
     * is skipped once finishing, and instance and play state are reset only while this is still
     * the current instance.
     */
    private void releaseActivity() {
        synchronized (lock) {
            abandonAudioFocus();
            if (!isFinishing()) {
                finish();
            }
            if (instance == this) {
                setPlayState(-1);
                instance = null;
                // Wakes any ensureInstance waiting on the lock.
                lock.notifyAll();
            }
        }
    }

    /**
     * Runs on a caller thread. If there is no live instance, it starts the activity up to three
     * times and waits up to TIMEOUT after each launch, so it can block for about 21 s in the worst
     * case. lock.wait releases the monitor, which lets onCreate publish the instance and notify.
     */
    private static void ensureInstance() {
        try {
            synchronized (lock) {
                if (instance == null || instance.isFinishing()) {
                    instance = null;
                    for (int i = 3; instance == null && i > 0; --i) {
                        final Context ctx = VeldeRexAppImpl.getInstance();
                        final Intent intent = new Intent(ctx, DMRActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                        try {
                            DMRActivity.lock.wait(TIMEOUT);
                        } catch (InterruptedException ie) {
                            Log.d(TAG, "", ie);
                        }
                    }
                    if (instance == null) {
                        Log.e(TAG, "Failed to initialize DMRActivity");
                    }
                } else {
                    // An instance already exists, so it is reused and its pending self-finish is
                    // cancelled.
                    instance.scheduleFinish(true); // cancel finish
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    /**
     * Clears instance right away. The old activity's handler then ignores later commands, and its
     * releaseActivity no longer resets the shared play state.
     */
    private static void finishInstance() {
        try {
            synchronized (lock) {
                if (instance != null) {
                    instance.finish();
                    instance = null;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    /**
     * Stops the current player, reports stopped, and starts the delay before the activity
     * finishes. Images only change state.
     */
    private void stopPlayback() {
        if (mediaType == 1) {
            audioPlayer.stop();
        } else if (mediaType == 3) {
            if (useExternalPlayer) {
                finishActivity(1);
            } else {
                videoView.stopPlayback();
            }
        }
        setPlayState(3);
        scheduleFinish(false);
    }

    private void pausePlayback() {
        // Setting the state first cancels the progress loop before the player pauses.
        setPlayState(1);
        if (mediaType == 1) {
            audioPlayer.pause();
        } else if (mediaType == 3) {
            videoView.pause();
        }
    }

    private void resumePlayback() {
        // State 0 already starts the progress loop; the second call only replaces the pending
        // tick, because scheduleProgressUpdate removes the old message first. An image or external
        // video only changes the reported state.
        setPlayState(0);
        if (mediaType == 1) {
            requestAudioFocus();
            audioPlayer.start();
            scheduleProgressUpdate();
        } else if (mediaType == 2) {
            // do nothing
        } else if (mediaType == 3) {
            if (!useExternalPlayer) {
                requestAudioFocus();
                videoView.start();
                scheduleProgressUpdate();
            }
        }
    }

    /**
     * Converts seconds to milliseconds for the players; 12 becomes 12000. An external video cannot
     * be seeked.
     */
    private void seekToSeconds(float positionSec) {
        if (mediaType == 1) {
            audioPlayer.seekTo((long) (positionSec * 1000f));
        } else if (mediaType == 3) {
            if (!useExternalPlayer) {
                videoView.seekTo((int) (positionSec * 1000f));
            }
        }
    }

    /**
     * Stores the request, stops any audio if the new item is not audio, and sets mediaType before
     * updateViewVisibility so the matching panel shows and audio metadata is filled in.
     */
    private void loadMedia(PlaybackController.PlaybackRequest req) {
        mediaPath = req.uri;
        mimeType = req.mimeType;
        mediaItem = req.metadata;
        mediaType = req.mediaType;
        if (mediaType != 1) {
            audioPlayer.stop();
        }

        updateViewVisibility();

        if (mediaType == 1) {
            // Stays loading until the audio player's prepare callback moves it to stopped.
            setPlayState(2);
            audioPlayer.setDataSource(mediaPath);
        } else if (mediaType == 2) {
            // Images have no playback, so they are reported as stopped as soon as loading starts.
            setPlayState(3);
            imageLoader.displayImage(mediaPath, imageView, displayOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            imageProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason reason) {
                            String message = null;
                            switch (reason.getType()) {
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
                            // A failed image shows a toast and then the activity finishes after
                            // the usual delay.
                            Toast.makeText(DMRActivity.this, message, Toast.LENGTH_SHORT).show();
                            imageProgress.setVisibility(View.GONE);
                            scheduleFinish(false);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            imageProgress.setVisibility(View.GONE);
                        }
                    });
        } else if (mediaType == 3) {
            if (useExternalPlayer) {
                // The external app plays on its own, so this activity only reports stopped. Its
                // result later triggers onActivityResult.
                launchExternalPlayer();
                setPlayState(3);
            } else {
                // The spinner stays visible until the video view reports prepare, error or
                // completion.
                progressIndicator.setVisibility(View.VISIBLE);
                setPlayState(2);
                videoView.setVideoPath(mediaPath);
                if (mediaItem != null) {
                    // A subtitle link from the item's metadata is loaded if present; otherwise any
                    // earlier subtitle is cleared.
                    setSubtitle(MediaTags.getSubtitleUri(mediaItem));
                } else {
                    setSubtitle(null);
                }
            }
        }
    }

    /**
     * Asks for focus only once until it is given up. audioFocusHeld records whether it was
     * granted, so a refused request is tried again on the next resume.
     */
    private void requestAudioFocus() {
        try {
            if (!audioFocusHeld) {
                int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.e(TAG, "failed to request audio focus");
                }
                audioFocusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    private void abandonAudioFocus() {
        try {
            if (audioFocusHeld) {
                audioManager.abandonAudioFocus(this);
                audioFocusHeld = false;
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    /**
     * The last system UI flags seen, used to find which flags changed.
     */
    private int uiVisibility = 0;

    private void setUiVisibilityListener() {
        try {
            if (ViewUtils.supportsSystemUi) {
                rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        try {
                            // XOR marks the flags that changed. For example, going from
                            // HIDE_NAVIGATION (0x2) to 0 gives 0x2, and because the flag is now
                            // clear the controller is shown.
                            final int changed = uiVisibility ^ visibility;
                            uiVisibility = visibility;
                            // show the controller once the navigation bar comes back
                            if ((changed & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                    mediaController.show();
                                }
                            }
                        } catch (Throwable t) { /* ignore */ }
                    }
                });
            }
        } catch (Throwable t) { /* ignore */ }
    }

    /**
     * Unmuting restores savedVolume, which postVolume keeps up to date even while muted.
     */
    private void applyMute() {
        if (muted) {
            audioPlayer.setVolume(0.0f);
            videoView.setVolume(0.0f);
        } else {
            audioPlayer.setVolume(savedVolume);
            videoView.setVolume(savedVolume);
        }
    }

    private void applyVolume() {
        // While muted, the new level is only stored; applyMute applies it later.
        if (!muted) {
            audioPlayer.setVolume(savedVolume);
            videoView.setVolume(savedVolume);
        }
    }

    private void updateViewVisibility() {
        if (mediaType == 1) {
            audioRoot.setVisibility(View.VISIBLE);
            imageRoot.setVisibility(View.GONE);
            videoRoot.setVisibility(View.GONE);
            updateAudioInfo();
        } else if (mediaType == 2) {
            audioRoot.setVisibility(View.GONE);
            imageRoot.setVisibility(View.VISIBLE);
            videoRoot.setVisibility(View.GONE);
        } else if (mediaType == 3) {
            // An external video needs no in-app panel, so all three stay hidden.
            if (useExternalPlayer) {
                audioRoot.setVisibility(View.GONE);
                imageRoot.setVisibility(View.GONE);
                videoRoot.setVisibility(View.GONE);
            } else {
                audioRoot.setVisibility(View.GONE);
                imageRoot.setVisibility(View.GONE);
                videoRoot.setVisibility(View.VISIBLE);
                videoView.requestFocus();
            }
        } else {
            audioRoot.setVisibility(View.GONE);
            imageRoot.setVisibility(View.GONE);
            videoRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Fills in title, album and artist from the metadata, showing the platform's unknown-name text
     * for missing or empty values. A missing art link, or a failed art load, shows the default
     * picture.
     */
    private void updateAudioInfo() {
        String trackStr = null;
        String albumStr = null;
        String artistStr = null;
        String albumArtUri = null;

        if (mediaItem != null) {
            trackStr = MediaTags.getTitle(mediaItem);
            albumStr = MediaTags.getAlbum(mediaItem);
            artistStr = MediaTags.getArtist(mediaItem);
            albumArtUri = MediaTags.getAlbumArtUri(mediaItem);
        }

        if (TextUtils.isEmpty(trackStr)) {
            trackName.setText(android.R.string.unknownName);
        } else {
            trackName.setText(trackStr);
        }
        if (TextUtils.isEmpty(albumStr)) {
            albumName.setText(android.R.string.unknownName);
        } else {
            albumName.setText(albumStr);
        }
        if (TextUtils.isEmpty(artistStr)) {
            artistName.setText(android.R.string.unknownName);
        } else {
            artistName.setText(artistStr);
        }

        if (TextUtils.isEmpty(albumArtUri)) {
            albumArt.setImageResource(R.drawable.no_album_art);
        } else {
            imageLoader.displayImage(albumArtUri, albumArt, displayOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason reason) {
                            albumArt.setImageResource(R.drawable.no_album_art);
                        }
                    });
        }
    }

    /**
     * One tick of the progress loop. It reports position and duration in whole seconds to
     * PlaybackController, updates the audio texts and bar, and queues the next MSG_PROGRESS one
     * second later. The handler calls back here, so the loop continues until cancelProgressUpdate
     * removes the pending message.
     */
    private void scheduleProgressUpdate() {
        if (mediaType == 3 || mediaType == 1) {
            int ts = 0;
            int total = 0;
            try {
                if (mediaType == 1) {
                    ts = (int) audioPlayer.getCurrentPosition();
                    total = (int) audioPlayer.getDuration();

                    currentTimeText.setText(formatTime(this, ts));
                    totalTimeText.setText(formatTime(this, total));
                    final int max = audioProgress.getMax();
                    if (total > 0) {
                        // The product is computed in long to avoid int overflow. For example, max
                        // 1000, position 30000 and total 120000 give 250.
                        audioProgress.setProgress((int) ((long) max * ts / total));
                    } else {
                        audioProgress.setProgress(0);
                    }
                } else {
                    ts = videoView.getCurrentPosition();
                    total = videoView.getDuration();
                }
                if (total > 0) {
                    PlaybackController.setDuration(total / 1000);
                }
            } catch (Throwable err) {
                Log.e(TAG, Log.getStackTraceString(err));
            }
            // The position is reported even after a failed read; it then stays at the value read
            // before the failure, or 0.
            PlaybackController.setPosition(ts / 1000);

            handler.removeMessages(MSG_PROGRESS);
            Message msg = handler.obtainMessage(MSG_PROGRESS);
            handler.sendMessageDelayed(msg, 1000);
        }
    }

    private void cancelProgressUpdate() {
        if (mediaType == 3 || mediaType == 1) {
            handler.removeMessages(MSG_PROGRESS);
        }
    }

    /**
     * Every state change goes through here so that PlaybackController stays in step. Only playing
     * (0) keeps the progress loop running, and stopped (3) also resets the reported position to 0.
     */
    private void setPlayState(int playState) {
        this.playState = playState;
        PlaybackController.setPlayState(playState);
        if (playState == 0) {
            scheduleProgressUpdate();
        } else {
            cancelProgressUpdate();
        }
        if (playState == 3) {
            PlaybackController.setPosition(0);
        }
    }

    /**
     * Reports the duration in whole seconds. A failed read reports 0.
     */
    private void updateDuration() {
        if (mediaType == 3 || mediaType == 1) {
            int total = 0;
            try {
                if (mediaType == 1) {
                    total = (int) audioPlayer.getDuration();
                } else {
                    total = videoView.getDuration();
                }
            } catch (Throwable err) {
                Log.e(TAG, Log.getStackTraceString(err));
            }
            PlaybackController.setDuration(total / 1000);
        }
    }

    /**
     * First tries the component from settings, written as package/class, then falls back to a
     * plain view intent so the system can choose a player. It returns false only when both
     * launches throw.
     */
    private boolean launchExternalPlayer() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            String componentPath = settings.getPlayerPackage();
            if (componentPath != null && componentPath.indexOf('/') != -1) {
                String[] cns = componentPath.split("/");
                intent.setComponent(new ComponentName(cns[0], cns[1]));
            }
            intent.setDataAndType(Uri.parse(mediaPath), mimeType);
            startActivityForResult(intent, 1);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(Uri.parse(mediaPath), mimeType);
            startActivityForResult(intent, 1);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }

        return false;
    }

    /**
     * With cancel false, this restarts the TIMEOUT countdown to MSG_FINISH. With cancel true, it
     * only removes a pending finish. A repeated stop therefore delays the finish instead of
     * queueing a second one.
     */
    private void scheduleFinish(boolean cancel) {
        synchronized (lock) {
            handler.removeMessages(MSG_FINISH);
            if (!cancel) {
                Message msg = handler.obtainMessage(MSG_FINISH);
                handler.sendMessageDelayed(msg, TIMEOUT);
            }
        }
    }

    /**
     * Clears text left from the previous subtitle. A null link hides the subtitle view and turns
     * off the subtitle source.
     */
    private void setSubtitle(String url) {
        subtitleView.setText("");
        if (url != null) {
            subtitleView.setVisibility(View.VISIBLE);
            videoView.setSubtitleUriWithEncoding(Uri.parse(url), settings.getSubtitleEncoding());
        } else {
            subtitleView.setVisibility(View.GONE);
            videoView.setSubtitleUri(null);
        }
    }

    // Runs the message directly on the handler's thread, otherwise waits until it was handled or timed out.
    private static void sendAndWait(final Handler handler, final Message msg) throws InterruptedException {
        // On the handler's own thread the message is run at once, because waiting for it there
        // would block the thread that has to handle it.
        if (Looper.myLooper() == handler.getLooper()) {
            handler.dispatchMessage(msg);
        } else {
            final Object sync = msg.obj;
            if (sync != null) {
                // The message is sent while holding the sync object's monitor. The handler's
                // synchronized notify cannot run until wait has released the monitor, so the
                // notification cannot be missed.
                synchronized (sync) {
                    handler.sendMessage(msg);
                    msg.obj.wait(TIMEOUT);
                }
            } else {
                // Without a sync object there is nothing to wait on, so the message is only
                // queued.
                handler.sendMessage(msg);
            }
        }
    }
}
