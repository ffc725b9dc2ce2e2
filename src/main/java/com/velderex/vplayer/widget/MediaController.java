/*
 * A controller bar inflated into this FrameLayout that drives a MediaPlayerControl. show makes it
 * visible, starts the progress refresh and schedules fadeOut; hide stops both and sets the bar
 * GONE. Both runnables go through one Handler, and show removes pending copies before posting new
 * ones. The seek bar uses a fixed 0–1000 scale, mapped to and from milliseconds with the player's
 * duration. A drag stops the refresh so that it does not overwrite the thumb.
 */
package com.velderex.vplayer.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velderex.receiver.lite.R;

import java.util.Locale;

/**
 * An on-screen media controller placed in the layout (not a popup): play/pause, a seek bar with
 * current and total time, and optional previous/next buttons. It hides itself after a timeout.
 */
public class MediaController extends FrameLayout {

    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        void toggleFullscreen();

        boolean isFullscreen();

        float getVolume();

        void setVolume(float volume);
    }

    private static final int DEFAULT_TIMEOUT = 3000;

    private MediaPlayerControl player;
    /**
     * True between show and hide; show's first-time steps and hide's whole body depend on it.
     */
    private boolean showing;
    /**
     * True while the user holds the seek thumb; setProgress then leaves the bar alone.
     */
    private boolean dragging;
    /**
     * Created without a Looper, the Handler posts to the thread that built the view.
     */
    private final Handler handler = new Handler();
    private Button pauseButton;
    private Button prevButton;
    private Button nextButton;
    private SeekBar progress;
    private TextView currentTime;
    private TextView endTime;
    private View.OnClickListener nextListener;
    private View.OnClickListener prevListener;

    private final Runnable fadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable showProgress = new Runnable() {
        @Override
        public void run() {
            int pos = setProgress();
            if (!dragging && showing && player != null && player.isPlaying()) {
                // Reschedules for the next whole second of playback: position 2350 ms gives a 650
                // ms delay, so the clock ticks on the second. Otherwise, while showing, it checks
                // again every 1000 ms.
                handler.postDelayed(this, 1000 - (pos % 1000));
            } else if (showing) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public MediaController(Context context) {
        this(context, null);
    }

    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.vplayer_media_controller, this, true);
        initControllerView();
        setVisibility(View.GONE);
    }

    private void initControllerView() {
        pauseButton = (Button) findViewById(R.id.mc_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
                show(DEFAULT_TIMEOUT);
            }
        });
        prevButton = (Button) findViewById(R.id.mc_prev);
        nextButton = (Button) findViewById(R.id.mc_next);
        installPrevNextListeners();
        progress = (SeekBar) findViewById(R.id.mc_progress);
        // A fixed scale of 1000 steps, so each step is a thousandth of the duration, whatever the
        // length.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // An hour's timeout keeps the bar up while dragging; the refresh is stopped so it
                // does not move the thumb under the finger.
                show(3600000);
                dragging = true;
                handler.removeCallbacks(showProgress);
            }

            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (!fromUser || player == null)
                    return;
                long duration = player.getDuration();
                // Maps the bar back to milliseconds in long arithmetic, e.g. value 500 of a 200000
                // ms duration seeks to 100000 ms.
                long newPosition = (duration * value) / 1000L;
                player.seekTo((int) newPosition);
                if (currentTime != null)
                    currentTime.setText(stringForTime((int) newPosition));
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // dragging is cleared first; otherwise setProgress would return without updating.
                dragging = false;
                setProgress();
                updatePausePlay();
                show(DEFAULT_TIMEOUT);
                handler.post(showProgress);
            }
        });
        currentTime = (TextView) findViewById(R.id.mc_time_current);
        endTime = (TextView) findViewById(R.id.mc_time_total);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePausePlay();
    }

    /**
     * Shows the controller for the default 3 seconds.
     */
    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controller; it hides itself after timeout ms, or stays with 0 until hide().
     */
    public void show(int timeout) {
        // Only on the first showing: fill in the times, make the bar visible and focus play/pause.
        if (!showing) {
            setProgress();
            setVisibility(View.VISIBLE);
            pauseButton.requestFocus();
            showing = true;
        }
        updatePausePlay();
        // Removing before posting keeps a single refresh chain running, however often show is
        // called.
        handler.removeCallbacks(showProgress);
        handler.post(showProgress);
        handler.removeCallbacks(fadeOut);
        if (timeout != 0)
            handler.postDelayed(fadeOut, timeout);
    }

    public boolean isShowing() {
        return showing;
    }

    public void hide() {
        if (showing) {
            handler.removeCallbacks(showProgress);
            handler.removeCallbacks(fadeOut);
            setVisibility(View.GONE);
            showing = false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        pauseButton.setEnabled(enabled);
        progress.setEnabled(enabled);
        // Prev/next are enabled only when a listener is set, so enabling the controller does not
        // activate buttons that have no action.
        prevButton.setEnabled(enabled && prevListener != null);
        nextButton.setEnabled(enabled && nextListener != null);
        super.setEnabled(enabled);
    }

    /**
     * The first listener moves forward, the second back, as in android.widget.MediaController. The
     * buttons are shown only once listeners are set.
     */
    public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
        nextListener = next;
        prevListener = prev;
        installPrevNextListeners();
    }

    private void installPrevNextListeners() {
        nextButton.setOnClickListener(nextListener);
        nextButton.setEnabled(nextListener != null);
        // Buttons without a listener are GONE, not just disabled.
        nextButton.setVisibility(nextListener != null ? View.VISIBLE : View.GONE);
        prevButton.setOnClickListener(prevListener);
        prevButton.setEnabled(prevListener != null);
        prevButton.setVisibility(prevListener != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The controller covers the video; a tap outside the bar (which consumes its own touches)
        // hides it again, as a tap on the video shows it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hide();
            return true;
        }
        return false;
    }

    private int setProgress() {
        // Returns 0 without touching the views when no player is set or a drag is in progress.
        if (player == null || dragging)
            return 0;
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        // A duration of 0 or less would divide by zero, so the bar rests at 0.
        if (duration > 0) {
            // E.g. 30000 ms of 120000 ms gives 250 of 1000; the long multiply keeps 1000 ×
            // position from overflowing int.
            progress.setProgress((int) (1000L * position / duration));
        } else {
            progress.setProgress(0);
        }
        // The buffer percentage is scaled to the same 0–1000 range: 40 % gives 400.
        progress.setSecondaryProgress(player.getBufferPercentage() * 10);
        endTime.setText(stringForTime(duration));
        currentTime.setText(stringForTime(position));
        return position;
    }

    private void updatePausePlay() {
        if (player == null)
            return;
        if (player.isPlaying()) {
            pauseButton.setText(R.string.vplayer_pause);
            pauseButton.setBackgroundResource(R.drawable.vplayer_btn_pause);
        } else {
            pauseButton.setText(R.string.vplayer_play);
            pauseButton.setBackgroundResource(R.drawable.vplayer_btn_play);
        }
    }

    private void doPauseResume() {
        if (player == null)
            return;
        if (player.isPlaying()) {
            if (player.canPause())
                player.pause();
        } else {
            player.start();
        }
        updatePausePlay();
    }

    static String stringForTime(int timeMs) {
        if (timeMs < 0)
            timeMs = 0;
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // Hours appear only when there is at least one: 3725000 ms gives "1:02:05", 65000 ms gives
        // "01:05".
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
