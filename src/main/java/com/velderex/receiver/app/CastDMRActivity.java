/*
 * Full-screen receiver activity that plays media sent by a remote sender. Audio plays through
 * AudioPlayer, images load through the shared ImageLoader, and video plays either in VideoViewEx
 * or in another app. Static dispatch methods run on other threads. They create or reuse the single
 * live instance, post a message to its main-thread handler, and block until the message is handled
 * or seven seconds pass. The handler sends each command to a private method that drives the player
 * for the current media type and reports state changes, tagged with the session id, to
 * ActivePlayerHolder. While playing, a one-second tick refreshes position and duration. When media
 * ends, is stopped or fails, the activity is scheduled to finish seven seconds later, unless a new
 * load cancels that.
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

import org.json.JSONException;
import org.json.JSONObject;

import player.AudioPlayer;
import player.AudioPlayerListener;
import app.core.AppContainer;
import app.core.AppSettings;
import app.core.ViewUtils;
import player.ActivePlayerHolder;

public class CastDMRActivity extends BaseActivity implements
        VideoViewEx.OnPreparedListener, VideoViewEx.OnErrorListener, VideoViewEx.OnCompletionListener,
        VideoViewEx.OnTimedTextListener, OverlayMediaController.OverlayListener,
        AudioPlayerListener.OnPreparedListener, AudioPlayerListener.OnErrorListener,
        AudioPlayerListener.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "CastDMRActivity";

    /**
     * Message codes for the handler; each dispatch method sends one, and WeakHandler maps it to an
     * instance method.
     */
    private static final int MSG_LOAD = 1;

    private static final int MSG_PLAY = 2;

    private static final int MSG_PAUSE = 3;

    private static final int MSG_STOP = 4;

    private static final int MSG_SEEK = 5;

    private static final int MSG_VOLUME = 6;

    private static final int MSG_MUTE = 7;

    /**
     * Posted to itself once a second by updateProgress while media plays; no dispatch method sends
     * it.
     */
    private static final int MSG_UPDATE_PROGRESS = 8;

    /**
     * Posted with a seven-second delay by scheduleFinish; handling it runs releaseSession.
     */
    private static final int MSG_FINISH = 9;

    /**
     * Kind of content in the current load, chosen in loadMedia from the prefix of the content
     * type. NONE holds until the first load and shows no pane.
     */
    private static final int MEDIA_TYPE_NONE = 0;

    private static final int MEDIA_TYPE_AUDIO = 1;

    private static final int MEDIA_TYPE_IMAGE = 2;

    private static final int MEDIA_TYPE_VIDEO = 3;

    /**
     * Playback states. The numeric value is passed to ActivePlayerHolder.onStateChanged together
     * with a reason string such as FINISHED or ERROR.
     */
    private static final int STATE_NONE = 0;

    private static final int STATE_PLAYING = 1;

    private static final int STATE_BUFFERING = 2;

    private static final int STATE_PAUSED = 3;

    /**
     * Guards instance between the calling threads and the main thread. ensureActivity waits on it;
     * onCreate and releaseSession notify it.
     */
    private static final Object lock = new Object();

    /**
     * The one activity that commands act on. It is set at the end of onCreate and cleared by
     * releaseSession or closeActivity. Callbacks and handler messages belonging to any other
     * activity are ignored.
     */
    private static volatile CastDMRActivity instance;

    /**
     * Kept static so the setting outlives each activity. dispatchMute stores it even when no
     * activity exists, and initViews applies it to new players.
     */
    private static boolean muted;

    /**
     * Volume applied to both players whenever not muted; starts at 1.0, full volume.
     */
    private static float volume = 1.0f;

    /**
     * Created while the activity is constructed, which happens on the main thread, so every
     * command and tick is handled there. It holds the activity only weakly.
     */
    private final Handler handler = new WeakHandler(this);

    private AppSettings settings;

    /**
     * True when video is handed to another app instead of videoView; set from the player type in
     * onCreate.
     */
    private boolean externalPlayer;

    private AudioManager audioManager;

    private int mediaType = MEDIA_TYPE_NONE;

    /**
     * Last state passed to setPlaybackState. onPrepared and the image listener act only while it
     * is BUFFERING, and focus changes act only while it is PLAYING.
     */
    private int playbackState = STATE_NONE;

    /**
     * Previous system UI visibility flags, XORed with the new flags to find which bits changed.
     */
    private int lastSystemUiVisibilityValue = 0;

    /**
     * Reads instance once into a local, so a concurrent clear cannot null it between the check and
     * the read. Returns whole seconds as set by updateProgress, or 0 when there is no activity.
     */
    public static double getPositionSeconds() {
        try {
            CastDMRActivity activity = instance;
            return activity != null ? activity.positionSeconds : 0;
        } catch (Throwable t) {
            Log.e(TAG, "", t);
            return 0;
        }
    }

    /**
     * Whole-second duration last recorded by updateProgress or updateDuration, or 0 when there is
     * no activity.
     */
    public static double getDurationSeconds() {
        try {
            CastDMRActivity activity = instance;
            return activity != null ? activity.durationSeconds : 0;
        } catch (Throwable t) {
            Log.e(TAG, "", t);
            return 0;
        }
    }

    /**
     * Parses the request JSON, which must hold contentType and contentId, then starts or reuses
     * the activity for the session. Any exception, including malformed JSON, is logged and the
     * load is dropped.
     */
    public static final void dispatchLoad(long sessionId, String json, boolean autoPlay,
            double startSeconds) {
        try {
            JSONObject request = new JSONObject(json);
            String contentType = request.getString("contentType");
            // Video content always closes the live activity first, so ensureActivity starts a
            // fresh one instead of reusing it.
            if (contentType.startsWith("video")) {
                closeActivity();
            }
            ensureActivity(sessionId);
            CastDMRActivity activity = instance;
            if (activity == null) {
                return;
            }
            Message message = Message.obtain(activity.handler, MSG_LOAD);
            // The int cast truncates fractional start seconds; 42.9 starts at 42 seconds.
            message.arg1 = autoPlay ? 1 : 0;
            message.arg2 = (int) startSeconds;
            // The request itself is the message object, so it is also the object sendAndWait waits
            // on and the handler notifies.
            message.obj = request;
            sendAndWait(activity.handler, message);
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    public static final void dispatchPause() {
        try {
            CastDMRActivity activity = instance;
            if (activity == null) {
                return;
            }
            // Each command gets a fresh tag object. sendAndWait waits on it until the handler
            // notifies it.
            Object tag = new Object();
            Message message = Message.obtain(activity.handler, MSG_PAUSE);
            message.obj = tag;
            sendAndWait(activity.handler, message);
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    public static final void dispatchPlay() {
        try {
            CastDMRActivity activity = instance;
            if (activity == null) {
                return;
            }
            Object tag = new Object();
            Message message = Message.obtain(activity.handler, MSG_PLAY);
            message.obj = tag;
            sendAndWait(activity.handler, message);
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    public static final void dispatchSeek(double seconds) {
        try {
            CastDMRActivity activity = instance;
            if (activity == null) {
                return;
            }
            Object tag = new Object();
            Message message = Message.obtain(activity.handler, MSG_SEEK);
            message.obj = tag;
            // Truncated to whole seconds: 90.7 seeks to 90 s, which seekToSeconds turns into 90000
            // ms.
            message.arg1 = (int) seconds;
            sendAndWait(activity.handler, message);
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    public static final void dispatchMute(boolean mute) {
        try {
            // Stored before the instance check, so the setting still reaches an activity created
            // later.
            muted = mute;
            CastDMRActivity activity = instance;
            if (activity == null) {
                return;
            }
            Object tag = new Object();
            Message message = Message.obtain(activity.handler, MSG_MUTE);
            message.obj = tag;
            sendAndWait(activity.handler, message);
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    public static final void dispatchVolume(float newVolume) {
        try {
            // Stored even with no activity; initViews applies it when the next activity creates
            // its players.
            volume = newVolume;
            CastDMRActivity activity = instance;
            if (activity == null) {
                return;
            }
            Object tag = new Object();
            Message message = Message.obtain(activity.handler, MSG_VOLUME);
            message.obj = tag;
            sendAndWait(activity.handler, message);
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    public static final void dispatchStop() {
        try {
            CastDMRActivity activity = instance;
            if (activity == null) {
                return;
            }
            Object tag = new Object();
            Message message = Message.obtain(activity.handler, MSG_STOP);
            message.obj = tag;
            sendAndWait(activity.handler, message);
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    /**
     * Runs commands on the main thread while holding the activity only through a weak reference.
     */
    private static class WeakHandler extends Handler {

        private final WeakReference activityRef;

        WeakHandler(CastDMRActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CastDMRActivity activity = (CastDMRActivity) activityRef.get();
            Object tag = msg.obj;
            // Messages for a collected or replaced activity are dropped. The tag is still
            // notified, so the sending thread stops waiting at once instead of after the
            // seven-second timeout.
            if (activity == null || activity != instance) {
                if (tag != null) {
                    synchronized (tag) {
                        tag.notifyAll();
                    }
                }
                return;
            }
            try {
                switch (msg.what) {
                    case MSG_LOAD:
                        activity.loadMedia((JSONObject) msg.obj, msg.arg1 == 1, msg.arg2);
                        break;
                    case MSG_PLAY:
                        activity.playMedia();
                        break;
                    case MSG_PAUSE:
                        activity.pauseMedia();
                        break;
                    case MSG_STOP:
                        activity.stopMedia();
                        break;
                    case MSG_SEEK:
                        activity.seekToSeconds(msg.arg1);
                        break;
                    // MSG_MUTE applies either silence or the stored volume. MSG_VOLUME reapplies
                    // the volume only when not muted, so a volume change made while muted stays
                    // silent until unmute.
                    case MSG_MUTE:
                        activity.applyVolume();
                        break;
                    case MSG_VOLUME:
                        activity.restoreVolume();
                        break;
                    case MSG_UPDATE_PROGRESS:
                        activity.updateProgress();
                        break;
                    case MSG_FINISH:
                        activity.releaseSession();
                        break;
                    default:
                        break;
                }
            } catch (Throwable t) {
                Log.e(TAG, "", t);
            }
            if (tag != null) {
                // notifyAll needs the tag's monitor, which the sender gave up when it began
                // waiting.
                synchronized (tag) {
                    tag.notifyAll();
                }
            }
        }
    }

    private long sessionId;

    private View rootView;

    private View audioRoot;

    private TextView trackNameView;

    private TextView albumNameView;

    private TextView artistNameView;

    private ImageView albumArtView;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private ProgressBar audioProgress;

    private AudioPlayer audioPlayer;

    private View imageRoot;

    private ImageView imageView;

    private ProgressBar imageProgress;

    private ImageLoader imageLoader;

    private DisplayImageOptions imageOptions;

    private VideoViewEx videoView;

    private View videoRoot;

    private View progressIndicator;

    private OverlayMediaController mediaController;

    private TextView subtitleView;

    private SubtitleDialog subtitleDialog;

    /**
     * Records whether video was playing when the subtitle dialog opened, so either selecting a
     * subtitle or dismissing the dialog resumes playback once.
     */
    private boolean resumeAfterSubtitle;

    private JSONObject request;

    private String contentId;

    private String contentType;

    private boolean autoPlay;

    /**
     * Start offset in whole seconds, applied by onPrepared once preparation finishes.
     */
    private int startPosition;

    /**
     * Whole seconds, read from other threads by the static getters.
     */
    private int positionSeconds, durationSeconds;

    /**
     * Whether the last focus request was granted; guards both the request and the release.
     */
    private boolean hasAudioFocus;

    /**
     * Splits milliseconds into hours, minutes and seconds by integer division and drops the
     * leftover ms. For 3725000 ms: 3725 s, 1 hour, (3725 − 3600) / 60 = 2 minutes, 3725 − 3720 = 5
     * seconds, formatted with details_hms. Anything under an hour, such as 65000 ms, uses
     * details_ms and gives 1 minute 5 seconds.
     */
    public static String formatTime(Context context, int ms) {
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds - hours * 3600) / 60;
        int seconds = totalSeconds - (hours * 3600 + minutes * 60);
        if (hours == 0) {
            return String.format(context.getString(R.string.details_ms), minutes, seconds);
        } else {
            return String.format(context.getString(R.string.details_hms), hours, minutes, seconds);
        }
    }

    /**
     * Finds the three content panes and wires both players to this activity. settings and
     * externalPlayer must already be set, as onCreate does before calling it.
     */
    private void initViews() {

        rootView = findViewById(R.id.root);

        audioRoot = findViewById(R.id.audio_root);
        trackNameView = (TextView) audioRoot.findViewById(R.id.trackname);
        albumNameView = (TextView) audioRoot.findViewById(R.id.albumname);
        artistNameView = (TextView) audioRoot.findViewById(R.id.artistname);
        albumArtView = (ImageView) audioRoot.findViewById(R.id.album);
        currentTimeView = (TextView) audioRoot.findViewById(R.id.currenttime);
        totalTimeView = (TextView) audioRoot.findViewById(R.id.totaltime);
        audioProgress = (ProgressBar) audioRoot.findViewById(android.R.id.progress);

        audioPlayer = new AudioPlayer(this);
        audioPlayer.setOnPreparedListener(this);
        audioPlayer.setOnErrorListener(this);
        audioPlayer.setOnCompletionListener(this);
        // With an external player the stored player type is not passed to the internal players.
        if (!externalPlayer) {
            audioPlayer.setPlayerType(settings.getPlayerType());
        }
        audioPlayer.setUseMediaCodec(settings.isMediaCodecEnabled());

        imageRoot = findViewById(R.id.image_root);
        imageView = (ImageView) imageRoot.findViewById(R.id.image);

        imageProgress = (ProgressBar) imageRoot.findViewById(android.R.id.progress);

        imageLoader = ((AppContainer) getApplication()).getImageLoader();
        // Image options: placeholder drawables for empty and failed URIs, EXIF orientation, disk
        // caching, in-sample downscaling, 16-bit RGB_565 bitmaps and a 300 ms fade-in.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
                .considerExifParams(true).resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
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
            @Override
            public void onClick(View v) {
                onSubtitleClick();
            }
        });

        if (!externalPlayer) {
            videoView.setPlayerType(settings.getPlayerType());
        }
        videoView.setUseMediaCodec(settings.isMediaCodecEnabled());
        videoView.setSurfaceView(settings.isTextureViewEnabled());

        // Starts with the system bars hidden; they reappear while the media overlay is shown.
        setupSystemUiListener();
        ViewUtils.setSystemUiVisible(rootView, false);
        BaseActivity.initActivity(this);

        // On first creation mediaType is still NONE, so all three panes start hidden.
        updateViewVisibility();
        // Brings the new players in line with the static mute and volume state.
        if (muted) {
            audioPlayer.setVolume(0.0f);
            videoView.setVolume(0.0f);
        } else {
            audioPlayer.setVolume(volume);
            videoView.setVolume(volume);
        }
    }

    private void onSubtitleClick() {
        showSubtitleDialog();
    }

    private void showSubtitleDialog() {
        // Pauses playing video while the dialog is open, and remembers to resume it afterwards.
        if (videoView.isPlaying()) {
            videoView.pause();
            resumeAfterSubtitle = true;
        } else {
            resumeAfterSubtitle = false;
        }
        subtitleDialog.setSubtitleListener(new SubtitleDialog.SubtitleListener() {

            @Override
            public void onSubtitleSelected(String subtitle) {
                // Selecting a subtitle turns subtitles on even when the settings had them off.
                videoView.setSubtitleEnabled(true);
                setSubtitle(subtitle);
                if (resumeAfterSubtitle) {
                    videoView.start();
                    resumeAfterSubtitle = false;
                }
                subtitleDialog.dismiss();
            }

            @Override
            public void onDismiss() {
                if (resumeAfterSubtitle) {
                    videoView.start();
                    resumeAfterSubtitle = false;
                }
            }
        });
        subtitleDialog.show(getSupportFragmentManager(), "subtitle");
    }

    /**
     * Clears the current cue first. A null subtitle hides the view and detaches the source;
     * otherwise the URI is loaded with the configured text encoding.
     */
    private void setSubtitle(String subtitle) {
        subtitleView.setText("");
        if (subtitle != null) {
            subtitleView.setVisibility(View.VISIBLE);
            videoView.setSubtitleUriWithEncoding(Uri.parse(subtitle), settings.getSubtitleEncoding());
        } else {
            subtitleView.setVisibility(View.GONE);
            videoView.setSubtitleUri(null);
        }
    }

    /**
     * Runs on the main thread from MSG_LOAD. Throws if the request lacks contentId or contentType,
     * and WeakHandler logs it. Sets BUFFERING so the prepared or loaded callback can later move to
     * PLAYING or PAUSED, depending on autoPlay.
     */
    private void loadMedia(JSONObject request, boolean autoPlay, int startSeconds)
            throws JSONException {
        this.request = request;
        contentId = request.getString("contentId");
        contentType = request.getString("contentType");
        if (contentType.startsWith("video")) {
            mediaType = MEDIA_TYPE_VIDEO;
        } else if (contentType.startsWith("audio")) {
            mediaType = MEDIA_TYPE_AUDIO;
        } else if (contentType.startsWith("image")) {
            mediaType = MEDIA_TYPE_IMAGE;
        } else {
            mediaType = MEDIA_TYPE_VIDEO;
        }
        this.autoPlay = autoPlay;
        startPosition = startSeconds;
        // Stops earlier audio when switching to another media type; audio to audio reuses the
        // player through setDataSource.
        if (mediaType != MEDIA_TYPE_AUDIO) {
            audioPlayer.stop();
        }
        updateViewVisibility();
        if (mediaType == MEDIA_TYPE_AUDIO) {
            setPlaybackState(STATE_BUFFERING, "");
            audioPlayer.setDataSource(contentId);
        } else if (mediaType == MEDIA_TYPE_IMAGE) {
            setPlaybackState(STATE_BUFFERING, "");
            imageLoader.displayImage(contentId, imageView, imageOptions,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            imageProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Maps the loader's failure kind to a short toast text.
                            String message = null;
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
                            Toast.makeText(CastDMRActivity.this, message, Toast.LENGTH_SHORT).show();
                            imageProgress.setVisibility(View.GONE);
                            // A failed image ends the session: ERROR is reported and the activity
                            // finishes seven seconds later.
                            setPlaybackState(STATE_NONE, "ERROR");
                            scheduleFinish(false);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            imageProgress.setVisibility(View.GONE);
                            // A shown image leaves BUFFERING as a prepared video would.
                            if (playbackState == STATE_BUFFERING) {
                                setPlaybackState(autoPlay ? STATE_PLAYING : STATE_PAUSED, "");
                            }
                        }
                    });
        } else if (mediaType == MEDIA_TYPE_VIDEO) {
            if (externalPlayer) {
                // Reported as PLAYING right away, because no prepared callback arrives from an
                // external app.
                launchExternalPlayer();
                setPlaybackState(STATE_PLAYING, "");
            } else {
                progressIndicator.setVisibility(View.VISIBLE);
                setPlaybackState(STATE_BUFFERING, "");
                videoView.setVideoPath(contentId);
            }
        }
    }

    private void pauseMedia() {
        // Setting the state first also cancels the progress tick; images have nothing to pause.
        setPlaybackState(STATE_PAUSED, "");
        if (mediaType == MEDIA_TYPE_AUDIO) {
            audioPlayer.pause();
        } else if (mediaType == MEDIA_TYPE_VIDEO) {
            videoView.pause();
        }
    }

    private void playMedia() {
        setPlaybackState(STATE_PLAYING, "");
        if (mediaType == MEDIA_TYPE_AUDIO) {
            // setPlaybackState has already started the tick. The later updateProgress call
            // replaces that pending tick rather than adding a second one.
            requestAudioFocus();
            audioPlayer.start();
            updateProgress();
        } else if (mediaType == MEDIA_TYPE_IMAGE) {
            // do nothing
        } else if (mediaType == MEDIA_TYPE_VIDEO && !externalPlayer) {
            requestAudioFocus();
            videoView.start();
            updateProgress();
        }
    }

    /**
     * Reached from the delayed MSG_FINISH and from onDestroy. Only the current instance reports
     * FINISHED and clears instance, so an activity that was already replaced leaves the new one
     * untouched. Threads waiting on lock are woken.
     */
    private void releaseSession() {
        synchronized (lock) {
            abandonAudioFocus();
            if (!isFinishing()) {
                finish();
            }
            if (instance == this) {
                setPlaybackState(STATE_NONE, "FINISHED");
                instance = null;
                lock.notifyAll();
            }
        }
    }

    /**
     * Converts seconds to milliseconds for the player; images and external video ignore seeks.
     */
    private void seekToSeconds(float seconds) {
        if (mediaType == MEDIA_TYPE_AUDIO) {
            audioPlayer.seekTo((long) (1000 * seconds));
        } else if (mediaType == MEDIA_TYPE_VIDEO && !externalPlayer) {
            videoView.seekTo((int) (1000 * seconds));
        }
    }

    private void applyVolume() {
        if (muted) {
            audioPlayer.setVolume(0.0f);
            videoView.setVolume(0.0f);
        } else {
            audioPlayer.setVolume(volume);
            videoView.setVolume(volume);
        }
    }

    private void restoreVolume() {
        if (!muted) {
            audioPlayer.setVolume(volume);
            videoView.setVolume(volume);
        }
    }

    /**
     * Stops only the active player, then reports NONE, which resets the position. The activity
     * finishes after seven seconds unless a new load arrives first.
     */
    private void stopMedia() {
        if (mediaType == MEDIA_TYPE_AUDIO) {
            audioPlayer.stop();
        } else if (mediaType == MEDIA_TYPE_IMAGE) {
            // do nothing
        } else if (mediaType == MEDIA_TYPE_VIDEO) {
            if (externalPlayer) {
                // Closes the external app that launchExternalPlayer started with request code 1.
                finishActivity(1);
            } else {
                videoView.stopPlayback();
            }
        }

        setPlaybackState(STATE_NONE, "");
        scheduleFinish(false);
    }

    /**
     * Requests focus only when none is held. Because hasAudioFocus follows the result, a refused
     * request is tried again on the next play.
     */
    private void requestAudioFocus() {
        try {
            if (!hasAudioFocus) {
                int result = audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.e(TAG, "failed to request audio focus");
                }
                hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    /**
     * Releases focus only when this activity recorded it as held.
     */
    private void abandonAudioFocus() {
        try {
            if (hasAudioFocus) {
                audioManager.abandonAudioFocus(this);
                hasAudioFocus = false;
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    private void setupSystemUiListener() {
        try {
            if (ViewUtils.supportsSystemUi) {
                rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        try {
                            // diff holds the bits that changed. For example, going from
                            // HIDE_NAVIGATION set to 0 sets that bit in diff while it is clear in
                            // visibility, so the controller shows when the navigation bar
                            // reappears.
                            int diff = lastSystemUiVisibilityValue ^ visibility;
                            lastSystemUiVisibilityValue = visibility;
                            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                                    && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                mediaController.show();
                            }
                        } catch (Throwable t) {

                        }
                    }
                });
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Image and idle activities skip the removal. updateProgress returns early for them without
     * rescheduling, so a tick left over from earlier audio or video ends by itself.
     */
    private void cancelProgressUpdates() {
        if (!(mediaType == MEDIA_TYPE_VIDEO || mediaType == MEDIA_TYPE_AUDIO)) {
            return;
        }
        handler.removeMessages(MSG_UPDATE_PROGRESS);
    }

    /**
     * Every state change goes through here. It stores the state, reports it with the current
     * session id and reason, and starts the one-second tick on PLAYING or cancels it otherwise. On
     * NONE it zeroes the position but keeps durationSeconds.
     */
    private void setPlaybackState(int state, String reason) {
        playbackState = state;
        ActivePlayerHolder.onStateChanged(sessionId, state, reason);
        if (state == STATE_PLAYING) {
            updateProgress();
        } else {
            cancelProgressUpdates();
        }
        if (state == STATE_NONE) {
            positionSeconds = 0;
        }
    }

    private void resetMetadata() {
        // TextUtils.isEmpty(null) is true, so each label shows the platform's unknown-name string
        // and the art shows no_album_art.
        if (TextUtils.isEmpty(null)) {
            trackNameView.setText(android.R.string.unknownName);
        } else {
            trackNameView.setText(null);
        }
        if (TextUtils.isEmpty(null)) {
            albumNameView.setText(android.R.string.unknownName);
        } else {
            albumNameView.setText(null);
        }
        if (TextUtils.isEmpty(null)) {
            artistNameView.setText(android.R.string.unknownName);
        } else {
            artistNameView.setText(null);
        }

        if (TextUtils.isEmpty(null)) {
            albumArtView.setImageResource(R.drawable.no_album_art);
        } else {
            imageLoader.displayImage(null, albumArtView, imageOptions,
                    new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            albumArtView.setImageResource(R.drawable.no_album_art);
                        }
                    });
        }
    }

    // Runs the message directly on the handler's thread; otherwise posts it and
    // waits up to 7 seconds for the handler to signal the message's tag object.
    private static void sendAndWait(Handler handler, Message m) throws InterruptedException {
        // A call from the main thread must run the message itself: waiting there would block the
        // very thread that handles it.
        if (Looper.myLooper() == handler.getLooper()) {
            handler.dispatchMessage(m);
            return;
        }

        // The message object is the wait target. The lock is taken before sending, so the
        // handler's notifyAll, which needs the same monitor, cannot run before this thread waits.
        // A message without an object is sent without waiting.
        Object lock = m.obj;
        if (lock != null) {
            synchronized (lock) {
                handler.sendMessage(m);
                // Waits at most seven seconds; afterwards the caller continues whether or not the
                // command has run.
                m.obj.wait(1000 * 7);
            }
        } else {
            handler.sendMessage(m);
        }
    }

    /**
     * Makes sure a live, non-finishing instance exists for the session, starting one when needed.
     * Runs on the calling thread and can block for up to three 7-second waits, 21 seconds in all,
     * until onCreate publishes the instance.
     */
    private static void ensureActivity(long sessionId) {
        try {
            synchronized (lock) {
                if (instance == null || instance.isFinishing()) {
                    instance = null;
                    Context context = VeldeRexAppImpl.getInstance();
                    Intent intent = new Intent(context, CastDMRActivity.class);
                    // NEW_TASK is needed because the start comes from the application context, not
                    // from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("session_id", sessionId);
                    context.startActivity(intent);
                    int tries = 3;
                    while (instance == null && tries-- > 0) {
                        try {
                            // wait releases lock, which lets onCreate enter its synchronized block
                            // to set instance and notify.
                            lock.wait(1000 * 7);
                        } catch (InterruptedException ie) {
                            Log.d(TAG, "", ie);
                        }
                    }
                    if (instance == null) {
                        Log.e(TAG, "Failed to initialize DMRActivity");
                    }
                } else {
                    // Cancels any finish pending from an earlier end, error or stop, so the reused
                    // activity stays open.
                    instance.scheduleFinish(true);
                    // The live activity now plays for the new session and reports its states there.
                    instance.sessionId = sessionId;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    /**
     * Finishes the live activity and clears instance at once, without waiting for onDestroy. That
     * activity's later releaseSession sees it is no longer current and leaves instance alone.
     */
    private static void closeActivity() {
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
     * The player package setting may name a component as package/class; a value with one slash
     * becomes ComponentName(package, class). On any failure, such as the named app being absent,
     * it retries with a plain ACTION_VIEW intent so the system picks a handler. Returns false only
     * when both starts fail.
     */
    private boolean launchExternalPlayer() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String pkg = settings.getPlayerPackage();
            if (pkg != null && pkg.indexOf('/') != -1) {
                String[] tokens = pkg.split("/");
                intent.setComponent(new ComponentName(tokens[0], tokens[1]));
            }
            intent.setDataAndType(Uri.parse(contentId), contentType);
            startActivityForResult(intent, 1);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "", t);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(contentId), contentType);
                startActivityForResult(intent, 1);
                return true;
            } catch (Throwable t1) {
                Log.e(TAG, "", t1);
                return false;
            }
        }
    }

    /**
     * Reads position and duration in milliseconds, stores whole seconds for the static getters and
     * reposts itself one second later.
     */
    private void updateProgress() {
        if (!(mediaType == MEDIA_TYPE_VIDEO || mediaType == MEDIA_TYPE_AUDIO)) {
            return;
        }

        int position = 0, duration = 0;
        try {
            if (mediaType == MEDIA_TYPE_AUDIO) {
                position = (int) audioPlayer.getCurrentPosition();
                duration = (int) audioPlayer.getDuration();

                currentTimeView.setText(formatTime(this, position));
                totalTimeView.setText(formatTime(this, duration));
                // Scales position onto the bar's range: with max 1000, position 30000 and duration
                // 120000 it sets 250. An unknown duration, 0 or less, shows an empty bar.
                int max = audioProgress.getMax();
                if (duration > 0) {
                    audioProgress.setProgress(max * position / duration);
                } else {
                    audioProgress.setProgress(0);
                }

            } else {
                position = videoView.getCurrentPosition();
                duration = videoView.getDuration();
            }
            // Duration is kept only when known, so a player reporting 0 or -1 does not wipe an
            // earlier value.
            if (duration > 0) {
                durationSeconds = duration / 1000;
            }
        } catch (Throwable t) {
            Log.e(TAG, Log.getStackTraceString(t));
        }
        // Set even after a failed read, in which case the position stays 0.
        positionSeconds = position / 1000;

        // Removing first keeps at most one tick pending, however often this is called.
        handler.removeMessages(MSG_UPDATE_PROGRESS);
        Message tick = handler.obtainMessage(MSG_UPDATE_PROGRESS);
        handler.sendMessageDelayed(tick, 1000);
    }

    private void scheduleFinish(boolean cancel) {
        synchronized (lock) {
            handler.removeMessages(MSG_FINISH);
            // Any earlier pending finish is cancelled first. With cancel true nothing new is
            // scheduled, which keeps the activity alive. Otherwise the activity finishes 7 s from
            // now.
            if (!cancel) {
                Message msg = handler.obtainMessage(MSG_FINISH);
                handler.sendMessageDelayed(msg, 1000 * 7);
            }
        }
    }

    /**
     * Shows exactly one pane for the media type; external video and NONE hide all three.
     */
    private void updateViewVisibility() {
        if (mediaType == MEDIA_TYPE_AUDIO) {
            audioRoot.setVisibility(View.VISIBLE);
            imageRoot.setVisibility(View.GONE);
            videoRoot.setVisibility(View.GONE);
            resetMetadata();
        } else if (mediaType == MEDIA_TYPE_IMAGE) {
            audioRoot.setVisibility(View.GONE);
            imageRoot.setVisibility(View.VISIBLE);
            videoRoot.setVisibility(View.GONE);
        } else if (mediaType == MEDIA_TYPE_VIDEO) {
            if (externalPlayer) {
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
     * Called once a player is prepared. Unlike updateProgress it stores any value, so an unknown
     * duration of -1 ms becomes 0 seconds.
     */
    private void updateDuration() {
        if (!(mediaType == MEDIA_TYPE_VIDEO || mediaType == MEDIA_TYPE_AUDIO)) {
            return;
        }

        int duration = 0;
        try {
            if (mediaType == MEDIA_TYPE_AUDIO) {
                duration = (int) audioPlayer.getDuration();
            } else {
                duration = videoView.getDuration();
            }
        } catch (Throwable t) {
            Log.e(TAG, Log.getStackTraceString(t));
        }
        durationSeconds = duration / 1000;
    }

    @Override
    public void onOverlayShown() {
        // The system bars follow the overlay, showing and hiding together with the controls.
        ViewUtils.setSystemUiVisible(rootView, true);
    }

    @Override
    public void onOverlayHidden() {
        ViewUtils.setSystemUiVisible(rootView, false);
    }

    @Override
    public void onCompletion(VideoViewEx mp) {
        Log.d(TAG, "onCompletion(" + mp + ")");
        // Each video callback hides the spinner first, then ignores events once the media is no
        // longer video or this activity has been replaced.
        progressIndicator.setVisibility(View.GONE);
        if (mediaType != MEDIA_TYPE_VIDEO) {
            return;
        }
        if (instance != this) {
            return;
        }
        setPlaybackState(STATE_NONE, "FINISHED");
        scheduleFinish(false);
    }

    @Override
    public boolean onError(VideoViewEx mp, int what, int extra) {
        Log.e(TAG, "onError(" + mp + "," + what + "," + extra + ")");
        progressIndicator.setVisibility(View.GONE);
        if (mediaType != MEDIA_TYPE_VIDEO) {
            return true;
        }

        if (instance != this) {
            return true;
        }

        setPlaybackState(STATE_NONE, "ERROR");
        scheduleFinish(false);
        // Returns true in every case, telling the video view the error has been handled.
        return true;
    }

    @Override
    public void onPrepared(VideoViewEx mp) {
        Log.d(TAG, "onPrepared(" + mp + ")");
        progressIndicator.setVisibility(View.GONE);
        if (mediaType != MEDIA_TYPE_VIDEO) {
            return;
        }

        if (instance != this) {
            return;
        }

        // Acts only while still BUFFERING. A pause dispatched during preparation has already set
        // PAUSED, and this callback then only records the duration.
        updateDuration();

        if (playbackState == STATE_BUFFERING) {
            if (startPosition > 0) {
                // startPosition is in seconds; 42 seeks to 42000 ms before starting.
                mp.seekTo(startPosition * 1000);
            }
            if (autoPlay) {
                requestAudioFocus();
                mp.start();
                setPlaybackState(STATE_PLAYING, "");
            } else {
                setPlaybackState(STATE_PAUSED, "");
            }
        }
    }

    /**
     * Called when the external player started with request code 1 returns; that return counts as
     * the end of the video.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ", " + data + ")");
        if (mediaType != MEDIA_TYPE_VIDEO) {
            return;
        }
        if (instance != this) {
            return;
        }
        setPlaybackState(STATE_NONE, "FINISHED");
        scheduleFinish(false);
    }

    @Override
    public void onTimedText(VideoViewEx view, String text) {
        // Cue text may carry HTML markup such as italics, which Html.fromHtml renders.
        subtitleView.setText(Html.fromHtml(text));
    }

    @Override
    public void onCompletion(AudioPlayerListener player) {
        Log.d(TAG, "onCompletion(" + player + ")");
        if (mediaType != MEDIA_TYPE_AUDIO) {
            return;
        }
        if (instance != this) {
            return;
        }

        // The natural end of audio reports FINISHED and finishes seven seconds later, the same
        // path as video completion.
        setPlaybackState(STATE_NONE, "FINISHED");
        scheduleFinish(false);
    }

    @Override
    public void onPrepared(AudioPlayerListener player) {
        Log.d(TAG, "onPrepared(" + player + ")");

        if (mediaType != MEDIA_TYPE_AUDIO) {
            return;
        }

        if (instance != this) {
            return;
        }

        // Mirrors the video callback for the audio player: records duration, applies the start
        // offset, and starts or pauses according to autoPlay.
        updateDuration();

        if (playbackState == STATE_BUFFERING) {
            if (startPosition > 0) {
                player.seekTo(startPosition * 1000);
            }
            if (autoPlay) {
                requestAudioFocus();
                player.start();
                setPlaybackState(STATE_PLAYING, "");
            } else {
                setPlaybackState(STATE_PAUSED, "");
            }
        }
    }

    @Override
    public void onError(AudioPlayerListener player, int what, int extra) {
        Log.e(TAG, "onError(" + player + "," + what + "," + extra + ")");
        if (mediaType != MEDIA_TYPE_AUDIO) {
            return;
        }

        if (instance != this) {
            return;
        }

        // An audio failure reports ERROR and schedules the finish; the error codes are only
        // logged.
        setPlaybackState(STATE_NONE, "ERROR");
        scheduleFinish(false);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            Log.d(TAG, "onAudioFocusChange: " + focusChange);
            // Acts only while PLAYING. Any change other than GAIN, including transient loss and
            // ducking, pauses the player without changing playbackState, so a later GAIN resumes
            // it.
            if (STATE_PLAYING == playbackState) {
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    if (mediaType == MEDIA_TYPE_AUDIO) {
                        audioPlayer.start();
                    } else if (mediaType == MEDIA_TYPE_VIDEO && !externalPlayer) {
                        videoView.start();
                    }
                } else {
                    if (mediaType == MEDIA_TYPE_AUDIO) {
                        audioPlayer.pause();
                    } else if (mediaType == MEDIA_TYPE_VIDEO && !externalPlayer) {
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
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Window window = getWindow();
        // requestFeature must run before setContentView below.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.buttonBrightness = 0;
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(lp);
        window.setBackgroundDrawable(null);

        // Session id from the intent built in ensureActivity; 0 when absent.
        sessionId = getIntent().getLongExtra("session_id", 0);
        settings = ((AppContainer) getApplication()).getPrefs();
        // Player type 3 hands video playback to an external app.
        externalPlayer = settings.getPlayerType() == 3;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        setContentView(R.layout.dmr);
        initViews();

        // instance is published only after the views exist, so commands dispatched once
        // ensureActivity returns find players ready. notifyAll wakes the thread waiting in
        // ensureActivity.
        synchronized (lock) {
            instance = this;
            lock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every pending message, including the progress tick and a scheduled finish, so
        // none runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        audioPlayer.stop();
        videoView.stopPlayback();
        // Closes an external player still open for this activity before the session is released.
        if (mediaType == MEDIA_TYPE_VIDEO && externalPlayer) {
            finishActivity(1);
        }
        releaseSession();
    }

}
