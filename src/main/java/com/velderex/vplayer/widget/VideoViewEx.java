/*
 * A video widget that plays a URI through either the platform MediaPlayer or a software player,
 * shows the picture on a child TextureView or SurfaceView, and shows timed subtitle text. Playback
 * opens only once both a URI and a drawing Surface exist, so whichever of setVideoUriWithHeaders
 * or the surface callback comes second starts openVideo. Each player gets its own set of
 * listeners, and both sets forward to one set of widget listeners and update shared state:
 * currentState/targetState, the video size, duration and buffer percentage. With playerType 0, a
 * native error releases the native player and retries with the software player. Subtitles are
 * refreshed by a self-rescheduling Handler message that reads the playback position and
 * binary-searches the parsed cues.
 */
package com.velderex.vplayer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import subtitle.SubtitleCue;
import subtitle.SubtitleTrack;

import app.core.DeviceProfile;

/**
 * Implements MediaController.MediaPlayerControl, so a MediaController drives playback through
 * start, pause, seekTo and the query methods below, whichever player is active.
 */
public class VideoViewEx extends FrameLayout implements MediaController.MediaPlayerControl {
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnPreparedListener preparedListener;
    /**
     * The native and software listener sets mirror each other. openNativePlayer or openSoftPlayer
     * installs one set, and each set forwards to the single set of widget listeners declared
     * above.
     */
    private android.media.MediaPlayer.OnBufferingUpdateListener nativeBufferingListener;
    private android.media.MediaPlayer.OnCompletionListener nativeCompletionListener;
    private android.media.MediaPlayer.OnErrorListener nativeErrorListener;
    private android.media.MediaPlayer.OnInfoListener nativeInfoListener;
    private android.media.MediaPlayer.OnPreparedListener nativePreparedListener;
    private android.media.MediaPlayer.OnVideoSizeChangedListener videoSizeListener;
    private com.velderex.vplayer.MediaPlayer.OnBufferingUpdateListener softBufferingListener;
    private com.velderex.vplayer.MediaPlayer.OnCompletionListener softCompletionListener;
    private com.velderex.vplayer.MediaPlayer.OnErrorListener softErrorListener;
    private com.velderex.vplayer.MediaPlayer.OnInfoListener softInfoListener;
    private com.velderex.vplayer.MediaPlayer.OnPreparedListener softPreparedListener;
    private com.velderex.vplayer.MediaPlayer.OnVideoSizeChangedListener softVideoSizeListener;
    /**
     * interval in milliseconds between subtitle updates
     */
    private int subtitleSyncDelay = 500;
    /**
     * Gets the text of the cue covering the playback position, or an empty string when no cue
     * covers it.
     */
    private OnTimedTextListener timedTextListener;
    private boolean canPause;
    private boolean canSeekBackward;
    private boolean canSeekForward;
    /**
     * Posts what == 1 messages that drive updateSubtitleDisplay on the thread that created this
     * view.
     */
    private PlayerHandler eventHandler;
    private Uri videoUri;
    /**
     * Caller-supplied headers. They reach only the software player; the native setDataSource call
     * here takes just the context and URI.
     */
    private Map requestHeaders;
    /**
     * Cached by getDuration. A value of -1 means not yet known and forces the next read from the
     * player.
     */
    private int duration;
    /**
     * When non-empty, openVideo always picks the software player, and openSoftPlayer sends it as
     * the tls_psk header.
     */
    private String tlsPsk;
    private Uri subtitleUri;
    /**
     * The child view that renders frames, added at index 0 by setSurfaceView.
     */
    private View videoView;
    private MediaController mediaController;
    /**
     * openVideo and the native error fallback both call releasePlayers before creating a player,
     * so at most one of these two fields is non-null at a time.
     */
    private MediaPlayer mediaPlayer;
    private com.velderex.vplayer.MediaPlayer veldeRexPlayer;
    /**
     * Null until the surface callbacks supply one; openVideo does nothing while it is null.
     */
    private Surface surface;
    private SurfaceHolder surfaceHolder;
    private int videoWidth;
    private int videoHeight;
    /**
     * Only the software player fills this in; the native size listener clears it. onMeasure only
     * logs it.
     */
    private int[] sampleAspectRatio;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Index into subtitleCues of the cue last reported to timedTextListener, or -1 when none is
     * shown.
     */
    private int currentSubtitleIndex = -1;
    private SubtitleCue[] subtitleCues;
    private SubtitleTask subtitleTask;
    private boolean subtitlesEnabled = true;
    private int bufferPercentage;
    /**
     * A seek requested before the player is prepared, kept here and applied in the prepared
     * listeners; 0 means none.
     */
    private int pendingSeekPosition;
    /**
     * States as the code uses them: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4
     * paused, 5 completed.
     */
    private int currentState = 0;
    /**
     * The state the caller asked for. start and pause set it even before preparation, so the
     * prepared listener can start playback on its own when it is 3.
     */
    private int targetState = 0;
    /**
     * When false, onMeasure never scales the video above its own resolution.
     */
    private boolean fullscreen = true;
    private boolean useMediaCodec;
    private int playerType = 0; // 0 = Android MediaPlayer, falls back to SW MediaPlayer on error
    // 1 = Android MediaPlayer
    // 2 = SW MediaPlayer
    private boolean youTubeHd = false;
    private float volume = 1.0f;
    public VideoViewEx(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initVideoView();
    }

    public VideoViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoView();
    }

    /**
     * Called after a player is created or a controller is set. It binds the controller only when
     * both exist.
     */
    private void attachMediaController() {
        if ((mediaPlayer != null || veldeRexPlayer != null) && mediaController != null) {
            mediaController.setMediaPlayer(this);
            // While preparing, the controller stays disabled; the prepared listeners enable it
            // later.
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    /**
     * Builds every listener once. Players created later only receive references to these objects.
     */
    private void initVideoView() {
        videoWidth = 0;
        videoHeight = 0;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        currentState = 0;
        targetState = 0;
        eventHandler = new PlayerHandler(this);

        videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                // The native player reports no sample aspect ratio, so any earlier value from the
                // software player is dropped.
                sampleAspectRatio = null;
                // Set the correct size, then maybe resize if aspect ratio isn't supported by the codec
                if (videoWidth != 0 && videoHeight != 0) {
                    // surfaceHolder exists only in SurfaceView mode; in TextureView mode only the
                    // relayout happens.
                    if (surfaceHolder != null)
                        surfaceHolder.setFixedSize(videoWidth, videoHeight);
                    requestLayout();
                }
            }
        };

        // Runs when prepareAsync finishes. It marks state 2, records the size, starts subtitle
        // updates, notifies the caller, applies any pending seek, then starts or shows controls
        // according to targetState.
        nativePreparedListener = new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                currentState = 2;
                canPause = canSeekBackward = canSeekForward = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                Log.i("VideoViewEx", "video size: " + videoWidth + "/" + videoHeight);

                // Only now does getCurrentPosition return real values, because state 2 counts as a
                // playback state.
                if (subtitleCues != null)
                    scheduleSubtitleUpdate();
                if (preparedListener != null)
                    preparedListener.onPrepared(VideoViewEx.this);
                if (mediaController != null)
                    mediaController.setEnabled(true);
                // Copied first because seekTo, now in a playback state, resets pendingSeekPosition
                // to 0, and the check below still needs the requested value.
                int seekPosition = pendingSeekPosition;
                if (seekPosition != 0)
                    seekTo(seekPosition);

                if (videoWidth != 0 && videoHeight != 0) {
                    if (surfaceHolder != null)
                        surfaceHolder.setFixedSize(videoWidth, videoHeight);
                    // targetState is 3 when start was called before preparation finished.
                    // Otherwise, if paused at a non-zero position, the controls are shown with
                    // timeout 0 so they stay up.
                    if (targetState == 3) {
                        start();
                        if (mediaController != null)
                            mediaController.show();
                    } else if (
                            !isPlaying()
                                    && (seekPosition != 0 || getCurrentPosition() > 0)
                    ) {
                        if (mediaController != null)
                            // Show the media controls when we're paused into a video and make 'em stick.
                            mediaController.show(0);
                    }
                } else if (targetState == 3)
                    start();
            }
        };

        // End of media. Both states become 5, so isInPlaybackState stays true and the position can
        // still be read.
        nativeCompletionListener = new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                currentState = 5;
                targetState = 5;
                if (mediaController != null)
                    mediaController.hide();
                if (completionListener != null)
                    completionListener.onCompletion(VideoViewEx.this);
            }
        };

        nativeInfoListener = new MediaPlayer.OnInfoListener() {
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.i("VideoViewEx", "onInfo(" + what + ", " + extra + ")");
                return false;
            }
        };

        // Also called directly by openNativePlayer when opening throws, with the player that may
        // be half set up.
        nativeErrorListener = new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("VideoViewEx", "Error: " + what + "," + extra);

                // Default player type: fall back to the SW MediaPlayer
                if(playerType == 0) {
                    // In default mode (playerType 0) the error is not reported. The native player
                    // is released and the software player is opened on the same surface. Returning
                    // true tells the platform player the error was handled, so it does not also
                    // call its completion listener.
                    Log.d("VideoViewEx", "trying SW MediaPlayer....");
                    releasePlayers(false);
                    openSoftPlayer();
                    return true;
                }

                // Any other player type is a final error. Both states become -1, which takes the
                // view out of playback state.
                currentState = -1;
                targetState = -1;
                if (mediaController != null)
                    mediaController.hide();

                /* If an error handler has been supplied, use it and finish. */
                if (errorListener != null && errorListener.onError(VideoViewEx.this, what, extra))
                    return true;

                /* Otherwise, pop up an error dialog so the user knows that
                 * something bad has happened. Only try and pop up the dialog
                 * if we're attached to a window. When we're going away and no
                 * longer have a window, don't bother showing the user an error.
                 */
                if (getWindowToken() != null) {
                    getContext().getResources();
                    int messageId;

                    // Only the progressive-playback error gets its own message; every other code
                    // uses the generic text.
                    if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
                        messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
                    else
                        messageId = android.R.string.VideoView_error_text_unknown;

                    // The dialog cannot be cancelled, so its button is the only way out, and that
                    // button reports completion to the caller.
                    new AlertDialog.Builder(getContext())
                            .setMessage(messageId)
                            .setPositiveButton(android.R.string.VideoView_error_button,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
        /* If we get here, there is no onError listener, so
         * at least inform them that the video is over.
         */
                                            if (completionListener != null)
                                                completionListener.onCompletion(VideoViewEx.this);
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                }
                // Always true, whether the error went to the caller, to the dialog, or nowhere
                // because the view has no window.
                return true;
            }
        };

        // Stores the percentage for getBufferPercentage and passes it on.
        nativeBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercentage = percent;
                if (bufferingUpdateListener != null)
                    bufferingUpdateListener.onBufferingUpdate(VideoViewEx.this, percent);
            }
        };

        // Software MediaPlayer listener
        softVideoSizeListener = new com.velderex.vplayer.MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(com.velderex.vplayer.MediaPlayer mp, int width, int height) {
                Log.i("VideoViewEx", "onVideoSizeChanged(" + width + ", " + height + ")");
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                // Unlike the native path, this keeps the player's sample aspect ratio.
                sampleAspectRatio = mp.getSampleAspectRatio();
                // Set the correct size, then maybe resize if aspect ratio isn't supported by the codec
                if (videoWidth != 0 && videoHeight != 0) {
                    if (surfaceHolder != null)
                        surfaceHolder.setFixedSize(videoWidth, videoHeight);
                    requestLayout();
                }
            }
        };

        // Same sequence as the native prepared listener, run for the software player.
        softPreparedListener = new com.velderex.vplayer.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(com.velderex.vplayer.MediaPlayer mp) {
                currentState = 2;
                canPause = canSeekBackward = canSeekForward = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                Log.i("@@@@", "video size: " + videoWidth + "/" + videoHeight);

                if (subtitleCues != null)
                    scheduleSubtitleUpdate();
                if (preparedListener != null)
                    preparedListener.onPrepared(VideoViewEx.this);
                if (mediaController != null)
                    mediaController.setEnabled(true);
                int seekPosition = pendingSeekPosition;
                if (seekPosition != 0)
                    seekTo(seekPosition);

                if (videoWidth != 0 && videoHeight != 0) {
                    if (surfaceHolder != null)
                        surfaceHolder.setFixedSize(videoWidth, videoHeight);
                    if (targetState == 3) {
                        start();
                        if (mediaController != null)
                            mediaController.show();
                    } else if (
                            !isPlaying()
                                    && (seekPosition != 0 || getCurrentPosition() > 0)
                    ) {
                        if (mediaController != null)
                            // Show the media controls when we're paused into a video and make 'em stick.
                            mediaController.show(0);
                    }
                } else if (targetState == 3)
                    start();
            }
        };

        softCompletionListener = new com.velderex.vplayer.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(com.velderex.vplayer.MediaPlayer mp) {
                currentState = 5;
                targetState = 5;
                if (mediaController != null)
                    mediaController.hide();
                if (completionListener != null)
                    completionListener.onCompletion(VideoViewEx.this);
            }
        };

        softInfoListener = new com.velderex.vplayer.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(com.velderex.vplayer.MediaPlayer mp, int what, int extra) {
                Log.i("VideoViewEx", "onInfo(" + what + ", " + extra + ")");
                return false;
            }
        };

        // There is no fallback from the software player: every error sets state -1 and goes to the
        // caller or the dialog.
        softErrorListener = new com.velderex.vplayer.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(com.velderex.vplayer.MediaPlayer mp, int what, int extra) {
                Log.d("VideoViewEx", "Error: " + what + "," + extra);

                currentState = -1;
                targetState = -1;
                if (mediaController != null)
                    mediaController.hide();

                // If an error handler has been supplied, use it and finish.
                if (errorListener != null && errorListener.onError(VideoViewEx.this, what, extra))
                    return true;

                // Otherwise, pop up an error dialog so the user knows that
                // something bad has happened.
                // Only try and pop up the dialog
                // if we're attached to a window. When we're going away and no
                // longer have a window, don't bother showing the user an error.
                if (getWindowToken() != null) {
                    int messageId;

                    if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
                        messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
                    else
                        messageId = android.R.string.VideoView_error_text_unknown;

                    new AlertDialog.Builder(getContext())
                            .setMessage(messageId)
                            .setPositiveButton(android.R.string.VideoView_error_button,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
        /* If we get here, there is no onError listener, so
         * at least inform them that the video is over.
         */
                                            if (completionListener != null)
                                                completionListener.onCompletion(VideoViewEx.this);
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                }
                return true;
            }
        };

        softBufferingListener = new com.velderex.vplayer.MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(com.velderex.vplayer.MediaPlayer mp, int percent) {
                bufferPercentage = percent;
                if (bufferingUpdateListener != null)
                    bufferingUpdateListener.onBufferingUpdate(VideoViewEx.this, percent);
            }
        };
    }

    private void onBeforeSoftPlayer(){
    }

    /**
     * True only when a player exists and the state is prepared, playing, paused or completed (2 to
     * 5).
     */
    public boolean isInPlaybackState() {
        return (mediaPlayer != null || veldeRexPlayer != null) && currentState != -1 && currentState != 0 && currentState != 1;
    }

    /**
     * Precondition: both a URI and a surface. Calls that arrive earlier return here and the later
     * call retries.
     */
    private void openVideo() {
        if (videoUri == null || surface == null)
            return;
        // Tell the music playback service to pause
        Intent i = new Intent("com.android.music.musicservicecommand");
        // Broadcasts the pause command that the platform music service listens for, so other audio
        // stops before this video plays.
        i.putExtra("command", "pause");
        getContext().sendBroadcast(i);
        // Drops any previous player but keeps targetState, so a start requested earlier still
        // applies after the reopen.
        releasePlayers(false);

        // Use the Android MediaPlayer unless TLS-PSK, the SW player type or a local stream on such a device needs the SW player
        if (TextUtils.isEmpty(tlsPsk) && playerType != 2 &&
                (!videoUri.toString().startsWith("http://127.0.0.1:311") || !DeviceProfile.isOemDevice())) {
            // Native is chosen when there is no TLS-PSK, playerType is not 2, and either the URI
            // lacks the loopback prefix or DeviceProfile.isOemDevice() is false. For example,
            // playerType 1 with a PSK set still goes to the software player, and playerType 2
            // always does.
            openNativePlayer();
            return;
        }

        openSoftPlayer();
    }

    private void openNativePlayer(){
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(nativePreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            // Clears the cached duration so getDuration asks the new player.
            duration = -1;
            mediaPlayer.setOnCompletionListener(nativeCompletionListener);
            mediaPlayer.setOnErrorListener(nativeErrorListener);
            mediaPlayer.setOnInfoListener(nativeInfoListener);
            mediaPlayer.setOnBufferingUpdateListener(nativeBufferingListener);
            bufferPercentage = 0;

            mediaPlayer.setDataSource(getContext(), videoUri);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setVolume(volume, volume);

            // Returns at once; nativePreparedListener or nativeErrorListener fires later. State 1
            // keeps the controls and position queries inactive until then.
            mediaPlayer.prepareAsync();
            currentState = 1;
            attachMediaController();
        } catch (java.io.IOException e) {
            Log.w("VideoViewEx", "Unable to open content: " + videoUri, e);
            // Any failure while opening goes through the error listener, so with playerType 0 it
            // also leads to the software player.
            nativeErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException e) {
            Log.w("VideoViewEx", "Unable to open content: " + videoUri, e);
            nativeErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (Throwable e) {
            Log.w("VideoViewEx", "Unable to open content: " + videoUri, e);
            nativeErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }
    /**
     * Sets up the software player the same way as the native one, adding the codec choice and the
     * extra headers.
     */
    private void openSoftPlayer(){
        try {
            // Extra headers built here, passed to setDataSource separately from the caller's
            // requestHeaders.
            Map<String, String> headers = new HashMap();

            onBeforeSoftPlayer();
            veldeRexPlayer = new com.velderex.vplayer.MediaPlayer();
            // Applied before the data source is set, with the value from setUseMediaCodec at the
            // time of opening.
            veldeRexPlayer.setUseMediaCodec(useMediaCodec);
            veldeRexPlayer.setOnPreparedListener(softPreparedListener);
            veldeRexPlayer.setOnVideoSizeChangedListener(softVideoSizeListener);
            duration = -1;
            veldeRexPlayer.setOnCompletionListener(softCompletionListener);
            veldeRexPlayer.setOnErrorListener(softErrorListener);
            veldeRexPlayer.setOnInfoListener(softInfoListener);
            veldeRexPlayer.setOnBufferingUpdateListener(softBufferingListener);
            bufferPercentage = 0;

            // Loopback-prefixed URIs with the HD flag on get a fixed user-agent and a youtube_hd
            // header.
            if(videoUri.toString().startsWith("http://127.0.0.1:311") && youTubeHd){
                headers.put("user-agent", "AppleCoreMedia/1.0.0.12B435 (Apple TV; U; CPU OS 8_1_1 like Mac OS X; en_US)");
                headers.put("youtube_hd", "1");
            }

            // TLS-PSK
            if (!TextUtils.isEmpty(tlsPsk)) {
                headers.put("tls_psk", tlsPsk);
            }

            // requestHeaders may be null, as it is when the video was set through setVideoURI.
            veldeRexPlayer.setDataSource(getContext(), videoUri, requestHeaders, headers);
            veldeRexPlayer.setSurface(surface);
            veldeRexPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            veldeRexPlayer.setVolume(volume, volume);

            veldeRexPlayer.prepareAsync();
            currentState = 1;
            attachMediaController();
        } catch (java.io.IOException e) {
            Log.w("VideoViewEx", "Unable to open content: " + videoUri, e);
            // Only IOException and IllegalArgumentException are handled here; other throwables
            // propagate to the caller of openVideo.
            softErrorListener.onError(veldeRexPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException e) {
            Log.w("VideoViewEx", "Unable to open content: " + videoUri, e);
            softErrorListener.onError(veldeRexPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
    }
    /**
     * fullReset false is used when switching players on a live surface; true is used when the
     * surface is going away and also clears the target state and stops subtitle updates.
     */
    private void releasePlayers(boolean fullReset) {
        if (mediaPlayer != null) {
            // Detaching keeps the live surface free for the next player attached to it.
            if (!fullReset)
                mediaPlayer.setSurface(null);
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (veldeRexPlayer != null) {
            if (!fullReset)
                veldeRexPlayer.setSurface(null);
            veldeRexPlayer.reset();
            veldeRexPlayer.release();
            veldeRexPlayer = null;
        }
        currentState = 0;
        if (fullReset) {
            targetState = 0;
            cancelSubtitleUpdates();
        }
    }

    /**
     * Needs a non-null mediaController; every caller checks that first.
     */
    private void toggleControllerVisibility() {
        if (mediaController.isShowing())
            mediaController.hide();
        else
            mediaController.show();
    }

    public void setSubtitleUri(Uri uri) {
        setSubtitleUriWithEncoding(uri, null);
    }

    /**
     * Cancels any task still running before starting a new one. A null URI only cancels and leaves
     * any cues already loaded in place.
     */
    public void setSubtitleUriWithEncoding(Uri uri, String encoding) {
        if (subtitleTask != null) {
            subtitleTask.cancel(true);
            subtitleTask = null;
        }
        subtitleUri = uri;
        if (subtitleUri != null) {
            subtitleTask = new SubtitleTask(this, subtitleUri, encoding);
            subtitleTask.execute();
        }
    }

    /**
     * Binary search with inclusive bounds over cues ordered by time. For example, with cues
     * 0-1000, 2000-3000 and 4000-5000 and timeMs 2500, mid is 1 and 2000 <= 2500 <= 3000, so it
     * returns 1. With timeMs 1500 the range narrows to empty and it returns -1.
     */
    int findSubtitleIndex(int timeMs, int min, int max, SubtitleCue[] cues) {
        while (min <= max) {
            int mid = min + (max - min) / 2;
            int st = cues[mid].startTime.getTime();
            int et = cues[mid].endTime.getTime();
            if (timeMs >= st && timeMs <= et)
                return mid;
            else if (timeMs < st)
                max = mid - 1;
            else
                min = mid + 1;
        }
        return -1;
    }

    public boolean hasNativePlayer() {
        return mediaPlayer != null;
    }

    /**
     * Drops all cues and the reference to the finished task; the uri argument is not used.
     */
    void clearSubtitles(Uri uri /* retrieved subtitle file uri */) {
        currentSubtitleIndex = -1;
        subtitleCues = null;
        subtitleTask = null;
    }

    /**
     * The array follows the iteration order of track.cues.values(), and findSubtitleIndex relies
     * on that order being by time. Index -1 forces the next update to report afresh.
     */
    void onSubtitlesParsed(Uri uri /* retrieved subtitle file uri */, SubtitleTrack track) {
        currentSubtitleIndex = -1;
        if (track != null)
            subtitleCues = track.cues.values().toArray(new SubtitleCue[0]);
        else
            subtitleCues = null;
        subtitleTask = null;
        // Before preparation, the prepared listener starts the updates instead.
        if (isInPlaybackState())
            scheduleSubtitleUpdate();
    }

    /**
     * Clears any pending seek from the previous video. If the surface already exists, the player
     * is opened here; otherwise the surface callback opens it later.
     */
    public void setVideoUriWithHeaders(Uri uri, Map headers) {
        videoUri = uri;
        requestHeaders = headers;
        pendingSeekPosition = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Holds the view weakly, so pending delayed messages do not keep a detached view alive.
     */
    private static class PlayerHandler extends Handler {
        private final WeakReference videoRef;

        PlayerHandler(VideoViewEx videoViewEx) {
            videoRef = new WeakReference(videoViewEx);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the view has been collected, the message is dropped and the subtitle loop ends.
            VideoViewEx videoViewEx = (VideoViewEx) videoRef.get();
            if (videoViewEx != null) {
                switch (msg.what) {
                    case 1: // subtitle update
                        videoViewEx.updateSubtitleDisplay();
                        break;
                }
            }
        }
    }

    /**
     * Runs an update immediately. Removing queued messages first keeps only one self-rescheduling
     * loop alive.
     */
    void scheduleSubtitleUpdate() {
        Message msg = Message.obtain(eventHandler, 1);
        eventHandler.removeMessages(1); // in case scheduleSubtitleUpdate was called while an update was pending
        eventHandler.sendMessage(msg);
    }

    /**
     * Stops and releases whichever player exists without detaching the surface, and resets both
     * states to idle.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (veldeRexPlayer != null) {
            veldeRexPlayer.stop();
            veldeRexPlayer.release();
            veldeRexPlayer = null;
        }
        currentState = 0;
        targetState = 0;
        cancelSubtitleUpdates();
    }

    void cancelSubtitleUpdates() {
        eventHandler.removeMessages(1);
    }

    /**
     * Each run reports a cue change if there is one, then queues itself again after
     * subtitleSyncDelay ms. The loop stops only through cancelSubtitleUpdates or the early return
     * below.
     */
    void updateSubtitleDisplay() {
        try {
            // Returning here skips the rescheduling at the end, so disabling subtitles or having
            // no cues ends the loop. setSubtitleEnabled(true) starts it again.
            if (!subtitlesEnabled || subtitleCues == null || subtitleCues.length == 0)
                return;
            int playbackPosition = getCurrentPosition();
            // check if we already have the correct subtitle being displayed (return) or if not find the correct one
            if (currentSubtitleIndex >= 0 && currentSubtitleIndex < subtitleCues.length) {
                if (subtitleCues[currentSubtitleIndex].startTime.getTime() >= playbackPosition &&
                        subtitleCues[currentSubtitleIndex].endTime.getTime() <= playbackPosition) {
                    Message msg = Message.obtain(eventHandler, 1);
                    eventHandler.sendMessageDelayed(msg, subtitleSyncDelay); // schedule the next update
                    return;
                }
            }
            // do a binary search to find which subtitle must be shown
            SubtitleCue first = subtitleCues[0];
            // Outside the span from the first cue's start to the last cue's end, the result is -1
            // without searching.
            SubtitleCue last = subtitleCues[subtitleCues.length - 1];
            int newSubtitle = -1;
            // only search if in the window
            if (first.startTime.getTime() <= playbackPosition && last.endTime.getTime() >= playbackPosition)
                newSubtitle = findSubtitleIndex(playbackPosition, 0, subtitleCues.length - 1, subtitleCues);
            // The listener is told only on a change. A move to -1, such as a gap between cues,
            // sends an empty string to clear the text.
            if (currentSubtitleIndex != newSubtitle) {
                currentSubtitleIndex = newSubtitle;
                if (currentSubtitleIndex >= 0 && currentSubtitleIndex < subtitleCues.length) {
                    if (timedTextListener != null)
                        timedTextListener.onTimedText(this, subtitleCues[currentSubtitleIndex].text);
                } else if (timedTextListener != null)
                    timedTextListener.onTimedText(VideoViewEx.this, "");
            }
        } catch (Throwable e) {
            Log.e("VideoViewEx", "", e);
        }
        Message msg = Message.obtain(eventHandler, 1);
        eventHandler.sendMessageDelayed(msg, subtitleSyncDelay); // schedule the next update
    }

    // MediaPlayerControl methods

    @Override
    public void toggleFullscreen() {
        // Only flips the flag; the new size comes from onMeasure on the next layout pass.
        fullscreen = !fullscreen;
        requestLayout();
    }

    @Override
    public boolean isFullscreen() {
        return fullscreen;
    }

    @Override
    public boolean canPause() {
        return canPause;
    }

    @Override
    public boolean canSeekBackward() {
        return canSeekBackward;
    }

    @Override
    public boolean canSeekForward() {
        return canSeekForward;
    }

    /**
     * Reports the last value from the buffering listeners while a player exists, even before
     * preparation.
     */
    @Override
    public int getBufferPercentage() {
        if (mediaPlayer != null || veldeRexPlayer != null)
            return bufferPercentage;
        return 0;
    }

    /**
     * Returns 0 while idle, preparing or in error, so subtitle lookups and controls see the start
     * of the stream.
     */
    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            if (mediaPlayer != null)
                return mediaPlayer.getCurrentPosition();
            if (veldeRexPlayer != null)
                return veldeRexPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Reads the duration from the player once and caches it while positive. A non-positive result
     * is read again next time, and outside playback the cache is reset to -1, which is returned.
     */
    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            if (duration > 0)
                return duration;
            if (mediaPlayer != null)
                duration = mediaPlayer.getDuration();
            else if (veldeRexPlayer != null)
                duration = veldeRexPlayer.getDuration();
            return duration;
        }
        duration = -1;
        return duration;
    }

    public int getPlayerType(){
        return playerType;
    }

    public int getSubtitleSyncDelay() {
        return subtitleSyncDelay;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    /**
     * The player is queried only in a playback state; otherwise the result is false.
     */
    @Override
    public boolean isPlaying() {
        if (mediaPlayer != null)
            return isInPlaybackState() && mediaPlayer.isPlaying();
        if (veldeRexPlayer != null)
            return isInPlaybackState() && veldeRexPlayer.isPlaying();
        return false;
    }

    /**
     * Back, volume, menu and call keys always go to the default handling. Other keys are handled
     * only in a playback state with a controller.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        boolean isKeyCodeSupported = keycode != KeyEvent.KEYCODE_BACK
                && keycode != KeyEvent.KEYCODE_VOLUME_UP && keycode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keycode != KeyEvent.KEYCODE_VOLUME_MUTE && keycode != KeyEvent.KEYCODE_MENU
                && keycode != KeyEvent.KEYCODE_CALL && keycode != KeyEvent.KEYCODE_ENDCALL;
        if (isInPlaybackState() && isKeyCodeSupported && mediaController != null) {
            // Toggles playback. Pausing shows the controls and starting hides them.
            if (keycode == KeyEvent.KEYCODE_HEADSETHOOK || keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        pause();
                        mediaController.show();
                    } else {
                        start();
                        mediaController.hide();
                    }
                } else if (veldeRexPlayer != null) {
                    if (veldeRexPlayer.isPlaying()) {
                        pause();
                        mediaController.show();
                    } else {
                        start();
                        mediaController.hide();
                    }
                }
                return true;
            }
            // Starts only if not already playing; the key is consumed either way.
            if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying()) {
                        start();
                        mediaController.hide();
                    }
                } else if (veldeRexPlayer != null) {
                    if (!veldeRexPlayer.isPlaying()) {
                        start();
                        mediaController.hide();
                    }
                }
                return true;
            }
            // Stop is handled like pause and does not release the player.
            if (keycode == KeyEvent.KEYCODE_MEDIA_STOP
                    || keycode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        pause();
                        mediaController.show();
                    }
                } else if (veldeRexPlayer != null) {
                    if (veldeRexPlayer.isPlaying()) {
                        pause();
                        mediaController.show();
                    }
                }
                return true;
            }
            // Any other supported key toggles the controls and is still passed to the default
            // handling.
            toggleControllerVisibility();
        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Log.i("VideoViewEx", "onLayout (" + changed + ", " + l + ", " + t + ", " + (r - l) + ", " + (b - t) + ")");
    }

    /**
     * Sizes the view to the video's aspect ratio within the space offered, and makes the result
     * exact for the children.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.i("VideoViewEx", "onMeasure (" + videoWidth + ", " + videoHeight + ")");
        Log.i("VideoViewEx", "onMeasure (" + MeasureSpec.toString(widthMeasureSpec) + ", " + MeasureSpec.toString(heightMeasureSpec) + ")");
        int adjustedWidth = videoWidth;
        int adjustedHeight = videoHeight;
        if (sampleAspectRatio != null && sampleAspectRatio[0] != 0)
            Log.i("VideoViewEx", "onMeasure aspect " + sampleAspectRatio[0] + "/" + sampleAspectRatio[1]);
        // Compute expected size based on the spec
        int w = getDefaultSize(adjustedWidth, widthMeasureSpec);
        // getDefaultSize returns the video size for an UNSPECIFIED spec and the spec size
        // otherwise. Before the size is known, both video values are 0.
        int h = getDefaultSize(adjustedHeight, heightMeasureSpec);
        if (adjustedWidth > 0 && adjustedHeight > 0) {
            // Only when the space exceeds the video in both directions is the native size used as
            // is.
            if (!fullscreen && w > adjustedWidth && h > adjustedHeight) {
                // do not scale the video larger than its original resolution
                w = adjustedWidth;
                h = adjustedHeight;
                Log.i("VideoViewEx", "not fullscreen, fixed to video w/h");
            } else {
                // respect the video aspect ratio
                int widthAspectProduct = adjustedWidth * h;
                // Compares videoWidth*h with w*videoHeight to compare aspect ratios without
                // division. For example, a 1920x1080 video in 1000x1000 gives 1,920,000 >
                // 1,080,000, so h becomes 1,080,000/1920 = 562 and the view is 1000x562.
                int heightAspectProduct = w * adjustedHeight;
                if (widthAspectProduct > heightAspectProduct) {
                    Log.i("VideoViewEx", "image too tall, correcting");
                    // image too tall, correcting
                    h = heightAspectProduct / adjustedWidth;
                } else if (widthAspectProduct < heightAspectProduct) {
                    // image too wide, correcting
                    Log.i("VideoViewEx", "image too wide, correcting");
                    w = widthAspectProduct / adjustedHeight;
                } else {
                    Log.i("VideoViewEx", "aspect ratio is correct: " + w + "/" + h + "=" + adjustedWidth + "/" + adjustedHeight);
                }
            }
        } else {
            // no size yet, just adopt the given spec sizes
        }
        Log.i("VideoViewEx", "setting size: " + w + 'x' + h);
        // Passes the chosen size to FrameLayout as EXACTLY specs, so the TextureView or
        // SurfaceView child fills exactly that box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    /**
     * Returns false, so the touch is not consumed after toggling the controls.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isInPlaybackState() && mediaController != null)
            toggleControllerVisibility();
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (isInPlaybackState() && mediaController != null)
            toggleControllerVisibility();
        return false;
    }

    /**
     * Pauses only a playing player. targetState becomes 4 in every case, so a later prepare does
     * not start playback on its own.
     */
    @Override
    public void pause() {
        if (isInPlaybackState()) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    currentState = 4;
                }
            } else if (veldeRexPlayer != null) {
                if (veldeRexPlayer.isPlaying()) {
                    veldeRexPlayer.pause();
                    currentState = 4;
                }
            }
        }
        targetState = 4;
    }

    /**
     * In a playback state the seek goes to the active player. Otherwise it is kept and applied by
     * the prepared listener.
     */
    @Override
    public void seekTo(int seekPosition /* milliseconds */) {
        if (isInPlaybackState()) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(seekPosition);
            } else if (veldeRexPlayer != null) {
                veldeRexPlayer.seekTo(seekPosition);
            }
            pendingSeekPosition = 0;
        } else
            pendingSeekPosition = seekPosition;
    }

    /**
     * Hides the old controller before replacing it; attachMediaController binds the new one only
     * if a player exists.
     */
    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        attachMediaController();
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * The listener is not stored.
     */
    public void setOnInfoListener(OnInfoListener listener) {
        // unused
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnTimedTextListener(OnTimedTextListener l) {
        timedTextListener = l;
    }

    /**
     * Takes effect at the next openVideo; a player that is already open keeps running.
     */
    public void setPlayerType(int type){
        this.playerType = type;
    }

    /**
     * Re-enabling restarts the update loop that the early return in updateSubtitleDisplay ended.
     */
    public void setSubtitleEnabled(boolean enabled) {
        if (subtitlesEnabled != enabled) {
            subtitlesEnabled = enabled;
            if (subtitlesEnabled && subtitleCues != null)
                scheduleSubtitleUpdate();
        }
    }

    /**
     * Used for the next rescheduling; a delay already queued keeps its old value.
     */
    public void setSubtitleSyncDelay(int subtitleSyncDelay) {
        this.subtitleSyncDelay = subtitleSyncDelay;
    }

    // remove existing Surface and recreate it according to new value
    public void setSurfaceView(final boolean surfaceOrTexture) {
        // true builds a TextureView and false builds a SurfaceView. The old child is removed
        // first, and the new one opens the video once its surface exists.
        if (videoView != null)
            removeView(videoView);
        if (surfaceOrTexture) {
            final TextureView textureView = new TextureView(getContext());
            videoView = textureView;
            // No holder in TextureView mode, so the setFixedSize calls in the size listeners are
            // skipped.
            surfaceHolder = null;
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    Log.i("VideoViewEx", "onSurfaceTextureAvailable(" + surfaceTexture + ", " + width + ", " + height + ")");
                    // This Surface is created here and owned here; it is released in
                    // onSurfaceTextureDestroyed.
                    surface = new Surface(surfaceTexture);
                    surfaceWidth = width;
                    surfaceHeight = height;
                    openVideo();
                }

                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    Log.i("VideoViewEx", "onSurfaceTextureDestroyed(" + surfaceTexture + ")");
                    if (mediaController != null)
                        mediaController.hide();
                    // Players are released before the surface they draw to.
                    releasePlayers(true);
                    if (surface != null) {
                        surface.release();
                        surface = null;
                    }
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                    Log.i("VideoViewEx", "onSurfaceTextureSizeChanged(" + surfaceTexture + ", " + width + ", " + height + ")");
                    surfaceWidth = width;
                    surfaceHeight = height;
                }

                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                }
            });

        } else {
            // create simple surfaceview
            SurfaceView surfaceView = new SurfaceView(getContext());
            SurfaceHolder holder = surfaceView.getHolder();
            videoView = surfaceView;
            surfaceHolder = surfaceView.getHolder();
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            holder.addCallback(new SurfaceHolder.Callback() {
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    Log.i("VideoViewEx", "surfaceChanged(" + holder + ", " + format + ", " + width + ", " + height + ")");
                    surfaceWidth = width;
                    surfaceHeight = height;
                }

                public void surfaceCreated(SurfaceHolder holder) {
                    Log.i("VideoViewEx", "surfaceCreated(" + holder + ")");
                    // This Surface belongs to the holder. It is only dropped on destruction, never
                    // released here.
                    surface = holder.getSurface();
                    openVideo();
                }

                public void surfaceDestroyed(SurfaceHolder holder) {
                    Log.i("VideoViewEx", "surfaceDestroyed(" + holder + ")");
                    surface = null;
                    if (mediaController != null)
                        mediaController.hide();
                    // A full reset: target state cleared and subtitle updates stopped, since no
                    // surface remains.
                    releasePlayers(true);
                }

            });
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Added at index 0 so it stays beneath any other child views of this layout.
        addView(videoView, 0, lp);
    }
    // TLS-PSK
    public void setTlsPsk(String tlsPsk){
        // Read at the next openVideo, where a non-empty value forces the software player.
        this.tlsPsk = tlsPsk;
    }
    public void setUseMediaCodec(boolean useMediaCodec) {
        this.useMediaCodec = useMediaCodec;
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        setVideoUriWithHeaders(uri, null);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only a SurfaceView child is given the same visibility explicitly; a TextureView child is
        // left as it is.
        if (videoView instanceof SurfaceView) videoView.setVisibility(visibility);
    }

    /**
     * The value is stored even when no player exists, and each new player receives it on opening.
     * Exceptions from the player are swallowed.
     */
    @Override
    public void setVolume(float volume) {
        try {
            this.volume = volume;

            if (mediaPlayer != null)
                mediaPlayer.setVolume(volume, volume);
            else if (veldeRexPlayer != null)
                veldeRexPlayer.setVolume(volume, volume);
        } catch (Throwable t) {
            // ignore
        }
    }

    // Youtube HD
    public void setYouTubeHD(boolean youTubeHd){
        // Read by openSoftPlayer only for loopback-prefixed URIs.
        this.youTubeHd = youTubeHd;
    }

    /**
     * Starts the player only in a playback state. targetState becomes 3 regardless, so calling
     * this before preparation makes the prepared listener start playback.
     */
    @Override
    public void start() {
        if (isInPlaybackState()) {
            if (mediaPlayer != null)
                mediaPlayer.start();
            else if (veldeRexPlayer != null)
                veldeRexPlayer.start();
            currentState = 3;
        }
        targetState = 3;
    }

    /**
     * Callback interfaces that pass this view instead of the underlying player, so callers see the
     * same events from either player.
     */
    public interface OnTimedTextListener {
        void onTimedText(VideoViewEx vidVw, String text);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(VideoViewEx vidVw, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(VideoViewEx vidVw);
    }

    public interface OnErrorListener {
        boolean onError(VideoViewEx vidVw, int what, int extra); // true if we handled/consumed the error
    }

    /**
     * Has no methods; setOnInfoListener accepts it but does not keep it.
     */
    public interface OnInfoListener {
    }

    public interface OnPreparedListener {
        void onPrepared(VideoViewEx vidVw);
    }
}
