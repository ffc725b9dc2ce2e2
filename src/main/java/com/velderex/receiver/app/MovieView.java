/*
 * Plays a list of tracks in full screen through a MovieController, using the playlist and start
 * index that are left in static fields before launch. Playback is restored only when the activity
 * is both resumed and focused. The resumed, hasWindowFocus and playing flags make whichever event
 * comes last start it, exactly once. onPause pauses and saves the state. An orientation extra can
 * set the screen orientation, and a finishOnCompletion extra (true by default) closes the activity
 * when the controller reports that playback has finished.
 */
package com.velderex.receiver.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velderex.receiver.lite.R;

import java.util.ArrayList;

public class MovieView extends BaseActivity {

    /**
     * The playlist and start index handed over by VPlayerMovieView.startPlayer.
     */
    public static ArrayList pendingTracks = new ArrayList();
    public static int startIndex = 0;

    private MovieController videoPlayer;
    private boolean finishOnCompletion;
    private boolean resumed = false;
    /**
     * Android may deliver focus before or after onResume, so both orders are tracked here.
     */
    private boolean hasWindowFocus = false;
    private boolean playing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowManager.LayoutParams params = window.getAttributes();
        // A button brightness of 0 turns off the hardware button backlight during playback.
        params.buttonBrightness = 0;
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(params);
        window.setBackgroundDrawable(null);

        setContentView(R.layout.movie_view);
        View rootView = findViewById(R.id.root);

        Intent intent = getIntent();
        if (intent.hasExtra("android.intent.extra.screenOrientation")) {
            // The value is applied only when it differs from the current request.
            int orientation = intent.getIntExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (orientation != getRequestedOrientation()) {
                setRequestedOrientation(orientation);
            }
        }

        finishOnCompletion = intent.getBooleanExtra("android.intent.extra.finishOnCompletion", true);

        // A null playlist is replaced with an empty list, so the controller always receives a
        // list.
        videoPlayer = new MovieController(rootView, this, pendingTracks != null ? pendingTracks : new ArrayList(), startIndex) {
            @Override
            public void onPlaybackFinished() {
                if (finishOnCompletion) {
                    MovieView.this.finish();
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The state is saved again on destroy, in addition to the save in onPause.
        videoPlayer.saveState();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // The playing flag keeps pause and save from running twice, and lets the next resume or
        // focus gain restore playback.
        if (playing) {
            videoPlayer.onHostPause();
            videoPlayer.saveState();
            playing = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (hasWindowFocus && !playing) {
            videoPlayer.restorePlayback();
            playing = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        hasWindowFocus = hasFocus;
        // Losing focus only records the state here. Playback is paused only in onPause.
        if (hasFocus && resumed && !playing) {
            videoPlayer.restorePlayback();
            playing = true;
        }
    }
}
