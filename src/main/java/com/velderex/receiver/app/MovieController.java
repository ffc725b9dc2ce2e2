/*
 * Plays a playlist of tracks full screen in a VideoViewEx, with an overlay controller, a subtitle
 * view and audio focus handling. The constructor applies player and subtitle settings from
 * AppSettings, registers itself for the view's prepared, error, completion and timed-text
 * callbacks, and starts the clamped start index. Track changes from the buttons, playPrevious,
 * playNext and onCompletion all go through playItem, which wraps indices around the playlist.
 * saveState records the position and playing state that restorePlayback later uses, and
 * onHostPause hides the overlay and gives up audio focus. Subclasses decide what happens when
 * playback ends.
 */
package com.velderex.receiver.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppSettings;
import app.core.ViewUtils;

import com.velderex.receiver.lite.R;
import com.velderex.vplayer.widget.OverlayMediaController;
import com.velderex.vplayer.widget.VideoViewEx;

import java.util.ArrayList;

import browse.Track;

/**
 * Subclasses supply onPlaybackFinished, which runs both when the last playlist item completes and
 * when the user confirms the unsupported-4K dialog.
 */
public abstract class MovieController
        implements VideoViewEx.OnPreparedListener, VideoViewEx.OnErrorListener, VideoViewEx.OnCompletionListener, VideoViewEx.OnTimedTextListener, OverlayMediaController.OverlayListener, AudioManager.OnAudioFocusChangeListener {

    private final VideoViewEx videoView;
    private final VPlayerMovieView movieView;
    private final View progressIndicator;
    private final AppSettings settings;
    private OverlayMediaController mediaController;
    private TextView subtitleView;
    private AudioManager audioManager;
    private SubtitleDialog subtitleChooser;
    /**
     * True only after a granted focus request; it stops a second request and tells
     * releaseAudioFocus whether there is anything to abandon. A permanent loss clears it so the
     * next requestAudioFocus asks again.
     */
    private boolean audioFocusHeld;
    /**
     * Set when a focus loss paused a playing video, so regaining focus undoes only that pause.
     */
    private boolean resumeOnFocusGain;
    private Track[] playlist;
    /**
     * Index into playlist of the current track; playItem brings it into range before using it.
     */
    private int currentIndex;
    /**
     * Path of the current track, kept so restorePlayback can reload it after saveState stopped the
     * player.
     */
    private String currentUrl;
    /**
     * Position saved by saveState; -1 means nothing is pending, and restorePlayback sets it back
     * to -1 after seeking.
     */
    private int pendingSeekPosition = -1;
    private boolean wasPlayingBeforeSave = false;
    /**
     * Whether opening the subtitle chooser paused a playing video, so closing the chooser resumes
     * it.
     */
    private boolean resumeAfterSubtitle = false;

    // Hides the progress indicator once playback has started
    Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls every 250 ms and hides the spinner only once the view reports it is playing;
            // the loop ends when saveState clears the handler's callbacks.
            if (videoView.isPlaying()) {
                progressIndicator.setVisibility(View.GONE);
            } else {
                handler.postDelayed(this, 250L);
            }
        }
    };

    /**
     * Bound to the looper of the thread that builds the controller, so the poll above runs on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * The activity must be a VPlayerMovieView and its application a VeldeRexAppImpl, or the casts
     * throw.
     */
    public MovieController(View v, Activity activity, ArrayList<Track> list, int startIndex) {
        movieView = (VPlayerMovieView) activity;
        settings = ((VeldeRexAppImpl) activity.getApplication()).getPrefs();

        // Backend options are set on the view before any path is given; the first media load is
        // the playItem call at the end of the constructor.
        videoView = (VideoViewEx) v.findViewById(R.id.surface_view);
        videoView.setPlayerType(settings.getPlayerType());
        videoView.setUseMediaCodec(settings.isMediaCodecEnabled());
        videoView.setSurfaceView(settings.isTextureViewEnabled());

        progressIndicator = v.findViewById(R.id.progress_indicator);
        mediaController = (OverlayMediaController) v.findViewById(R.id.media_controller);
        subtitleView = (TextView) v.findViewById(R.id.subtitle_view);
        videoView.setSubtitleEnabled(settings.isSubtitleEnabled());
        subtitleView.setTextSize(settings.getSubtitleSize());
        // The background color is applied only when enabled; otherwise the layout's own background
        // stays.
        if (settings.isSubtitleBackgroundEnabled()) {
            subtitleView.setBackgroundColor(settings.getSubtitleBackgroundColor());
        }

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        subtitleChooser = new SubtitleDialog();
        // The list is copied into a new array, so later changes to the caller's list do not affect
        // playback.
        playlist = list.toArray(new Track[list.size()]);
        // Clamps startIndex into 0..length-1: with 3 tracks, 5 gives 2 and -1 gives 0. An empty
        // list gives -1, which playItem's empty check tolerates.
        currentIndex = Math.min(playlist.length - 1, Math.max(startIndex, 0));

        // register callback
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnTimedTextListener(this);
        mediaController.setOverlayListener(this);
        videoView.setMediaController(mediaController);

        // Previous/next buttons are wired only for more than one track; the first listener passed
        // steps forward and the second steps back, both wrapping inside playItem.
        if (playlist.length > 1) {
            mediaController.setPrevNextListeners(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playItem(currentIndex + 1, true);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playItem(currentIndex - 1, true);
                }
            });
        }

        mediaController.setSubtitleListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubtitleButtonClick();
            }
        });

        videoView.requestFocus();
        // View focus, audio focus and hidden system bars are set up before the first track starts.
        requestAudioFocus();
        registerSystemUiListener();
        ViewUtils.setSystemUiVisible(videoView, false);
        BaseActivity.initActivity(activity);
        playItem(currentIndex, true);
    }

    private void onSubtitleButtonClick() {
        showSubtitleChooser();
    }

    /**
     * Sets currentIndex and currentUrl for later restore, shows the spinner for network paths,
     * loads the path and starts it when autoPlay is set, then loads the track's subtitle or clears
     * it when the track has none.
     */
    private void playItem(int index, boolean autoPlay) {
        if (playlist == null || playlist.length == 0) {
            return;
        }
        // Wrap around: with 3 tracks, index -1 plays track 2 and index 3 plays track 0, so the
        // buttons cycle endlessly.
        if (index < 0) {
            index = playlist.length - 1;
        }
        if (index >= playlist.length) {
            index = 0;
        }

        currentIndex = index;
        Track item = playlist[currentIndex];

        String videoPath = item.getPath();
        currentUrl = videoPath;

        // The prefix checks treat http, https and rtsp paths as streams that need buffering; local
        // paths hide the spinner straight away.
        if (videoPath.startsWith("http") || videoPath.startsWith("rtsp")) {
            progressIndicator.setVisibility(View.VISIBLE);
            handler.postDelayed(hideProgressRunnable, 250L);
        } else {
            progressIndicator.setVisibility(View.GONE);
        }

        videoView.setVideoPath(videoPath);
        if (autoPlay) {
            videoView.start();
        }

        // Runs for every track, so a track without a subtitle clears the one left by the previous
        // track.
        loadSubtitle(playlist[currentIndex].getSubtitlePath());
    }

    private void requestAudioFocus() {
        try {
            if (!audioFocusHeld) {
                // Request audio focus for playback
                int result = audioManager.requestAudioFocus(this,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);

                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Log.e("VPlayerMovieViewControl", "failed to request audio focus");
                }
                // A refused request leaves the flag false, so the next call tries again; any
                // exception is logged, not thrown.
                audioFocusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        } catch (Throwable e) {
            Log.e("VPlayerMovieViewControl", "", e);
        }
    }

    /**
     * Last flags seen by the visibility listener, used to work out which bits changed.
     */
    private int lastSystemUiVisibility = 0;

    private void registerSystemUiListener() {
        try {
            // The listener is installed only when ViewUtils reports system UI flag support; all
            // errors here are swallowed.
            if (ViewUtils.supportsSystemUi) {
                videoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        try {
                            // XOR yields the changed flags: going from HIDE_NAVIGATION set to
                            // cleared leaves that bit in diff while visibility lacks it, so the
                            // controller is shown; hiding the bar again shows nothing.
                            int diff = lastSystemUiVisibility ^ visibility;
                            lastSystemUiVisibility = visibility;

                            // Show the controller when the navigation bar becomes visible again
                            if (((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) && ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)) {
                                mediaController.show();
                            }
                        } catch (Throwable e) {
                        }
                    }
                });
            }
        } catch (Throwable e) {
        }
    }

    private void releaseAudioFocus() {
        try {
            if (audioFocusHeld) {
                audioManager.abandonAudioFocus(this);
                audioFocusHeld = false;
            }
        } catch (Throwable e) {
            Log.e("VPlayerMovieViewControl", "", e);
        }
    }

    private void loadSubtitle(String subtitlePath) {
        // Old cue text is cleared first so it does not linger over the new track.
        subtitleView.setText("");
        if (subtitlePath != null) {
            subtitleView.setVisibility(View.VISIBLE);
            // The subtitle encoding from settings is passed along with the parsed URI.
            videoView.setSubtitleUriWithEncoding(Uri.parse(subtitlePath), settings.getSubtitleEncoding());
        } else {
            subtitleView.setVisibility(View.GONE);
            videoView.setSubtitleUri(null);
        }
    }

    private void showSubtitleChooser() {
        // Pauses a playing video while the chooser is open and records that, so only a pause made
        // here is undone later.
        if (videoView.isPlaying()) {
            videoView.pause();
            resumeAfterSubtitle = true;
        } else {
            resumeAfterSubtitle = false;
        }

        subtitleChooser.setSubtitleListener(new SubtitleDialog.SubtitleListener() {
            @Override
            public void onSubtitleSelected(String path) {
                // Choosing a file turns subtitles on even if settings had them disabled.
                videoView.setSubtitleEnabled(true);
                loadSubtitle(path);
                if (resumeAfterSubtitle) {
                    videoView.start();
                    // The flag is cleared after resuming so a dismiss callback that follows does
                    // not start the video again.
                    resumeAfterSubtitle = false;
                }
                subtitleChooser.dismiss();
            }

            @Override
            public void onDismiss() {
                if (resumeAfterSubtitle) {
                    videoView.start();
                    resumeAfterSubtitle = false;
                }
            }
        });
        subtitleChooser.show(movieView.getSupportFragmentManager(), "subtitle");
    }

    public void restorePlayback() {
        // Acts only after saveState stored a position and a track has been loaded; resetting
        // pendingSeekPosition makes a second call do nothing. Audio focus is asked for again since
        // onHostPause may have released it.
        if (pendingSeekPosition >= 0 && currentUrl != null) {
            requestAudioFocus();
            videoView.setVideoPath(currentUrl);
            videoView.seekTo(pendingSeekPosition);
            pendingSeekPosition = -1;
            if (wasPlayingBeforeSave) {
                mediaController.show(0);
            }
        }
    }

    public void playPrevious() {
        playItem(currentIndex - 1, true);
    }

    public void playNext() {
        playItem(currentIndex + 1, true);
    }

    /**
     * Overlay and system bars are shown and hidden together; the system UI listener in turn
     * reopens the overlay when the navigation bar returns.
     */
    @Override
    public void onOverlayShown() {
        ViewUtils.setSystemUiVisible(videoView, true);
    }

    @Override
    public void onOverlayHidden() {
        ViewUtils.setSystemUiVisible(videoView, false);
    }

    @Override
    public void onCompletion(VideoViewEx mp) {
        // Steps past the finished track; at the end of the list it hands over to
        // onPlaybackFinished instead of wrapping as the buttons do.
        currentIndex++;
        if (currentIndex >= playlist.length) {
            onPlaybackFinished();
        } else {
            playItem(currentIndex, true);
        }
    }

    @Override
    public void onTimedText(VideoViewEx mp, String text) {
        // Cue text is parsed as HTML, so markup such as italics shows as styling rather than raw
        // tags.
        subtitleView.setText(Html.fromHtml(text));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            Log.d("VPlayerMovieViewControl", "onAudioFocusChange: " + focusChange);
            // Any focus change other than a full gain, including transient or duck losses, pauses
            // the video; a gain resumes only what a loss paused, and after a permanent loss focus
            // is asked again.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    videoView.start();
                }
            } else {
                // OR-ing keeps the flag set when a second loss arrives while the first loss has
                // already paused the video.
                resumeOnFocusGain |= videoView.isPlaying();
                videoView.pause();
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    audioFocusHeld = false;
                }
            }
        } catch (Throwable e) {
            Log.e("VPlayerMovieViewControl", "", e);
        }
    }

    @Override
    public boolean onError(VideoViewEx mp, int what, int extra) {
        // The spinner is hidden so it does not stay over the error; the toast uses the platform's
        // progressive-playback message for that error code and the generic message for any other.
        progressIndicator.setVisibility(View.GONE);
        Toast.makeText(
                progressIndicator.getContext(),
                what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK ?
                        android.R.string.VideoView_error_text_invalid_progressive_playback :
                        android.R.string.VideoView_error_text_unknown, Toast.LENGTH_LONG).show();
        // Returning true reports the error to VideoViewEx as handled.
        return true;
    }

    @Override
    public void onPrepared(VideoViewEx mp) {
        int width = mp.getVideoWidth();
        int height = mp.getVideoHeight();
        // Only 4K videos on devices ViewUtils reports as lacking 4K support get the dialog; it
        // cannot be cancelled, and its one button ends playback through onPlaybackFinished.
        if (ViewUtils.is4K(width, height)) {
            if (!ViewUtils.supports4K()) {
                new AlertDialog.Builder(movieView)
                        .setMessage(R.string.not_support_4k)
                        .setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onPlaybackFinished();
                            }
                        }).setCancelable(false).show();
            }
        }
    }

    public abstract void onPlaybackFinished();

    /**
     * Playback itself is not stopped here; saveState does that.
     */
    public void onHostPause() {
        mediaController.hide();
        releaseAudioFocus();
    }

    public void saveState() {
        // Clearing every handler callback stops the spinner poll. Position and playing state are
        // read before stopPlayback, so restorePlayback can reload currentUrl and seek back to
        // them.
        handler.removeCallbacksAndMessages(null);
        pendingSeekPosition = videoView.getCurrentPosition();
        wasPlayingBeforeSave = videoView.isPlaying();
        videoView.stopPlayback();
    }
}
