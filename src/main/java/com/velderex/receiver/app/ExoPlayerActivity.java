/*
 * Full-screen video player that other threads control through static methods. DMR calls act on
 * whichever instance is running, and session calls act only when the given id matches it. Each
 * call finds the single running instance through the shared current field and posts a message to
 * that instance's main-thread handler. When the message carries a monitor object, the call blocks
 * up to 7000 ms until the handler has run it. Starting playback first finishes any running
 * instance, then launchActivity starts a new one and waits on lock until onCreate publishes it as
 * current. State is reported to PlaybackController in DMR mode or to MirrorSession otherwise, with
 * a once-per-second progress report while playing, and the player follows the visible lifecycle,
 * keeping the URL and position so a rebuild resumes where it stopped.
 */
package com.velderex.receiver.app;

import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.ui.PlayerView;
import com.velderex.receiver.lite.R;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.lang.ref.WeakReference;
import java.net.CookieManager;
import java.net.CookiePolicy;

import com.google.android.exoplayer2.source.dash.DashMediaSource;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;

import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;

import app.core.AppContainer;
import app.core.AppSettings;
import app.core.DeviceProfile;
import app.core.ViewUtils;

import renderer.PlaybackController;

import airplay.MirrorSession;

public class ExoPlayerActivity extends BaseActivity implements AudioCapabilitiesReceiver.Listener,
    PlaybackPreparer, AudioManager.OnAudioFocusChangeListener {

  private static final String TAG = "ExoPlayerActivity";
  /**
   * The one instance that static calls and handler messages act on; volatile because the static
   * API reads it from other threads without taking lock, while it is written under lock.
   */
  private static volatile ExoPlayerActivity current;
  /**
   * Guards writes to current and carries the wait/notify handshake between launchActivity, which
   * waits, and onCreate and finishActivity, which notify.
   */
  private static final Object lock = new Object();
  // activity message codes
  private static final int MSG_LOAD = 1;
  /**
   * arg1 of 1 resumes; any other value pauses.
   */
  private static final int MSG_CHANGE_STATE = 2;
  private static final int MSG_STOP_PLAYBACK = 3;
  /**
   * arg1 carries whole seconds.
   */
  private static final int MSG_SEEK_TO = 4;
  /**
   * Applies volume ignoring the mute flag, while MSG_APPLY_VOLUME sets zero gain when muted.
   */
  private static final int MSG_APPLY_DEFAULT_VOLUME = 5;
  private static final int MSG_APPLY_VOLUME = 6;
  /**
   * Self-reposting message that drives the once-per-second progress report.
   */
  private static final int MSG_REPORT_PROGRESS = 7;
  private static final int MSG_FINISH = 8;
  // playback states
  private static final int PLAYBACK_STATE_PLAYING_NORMAL = 0;
  /**
   * These state codes, like the normal playing state, are handed unchanged to
   * PlaybackController.setPlayState and MirrorSession.setState.
   */
  private static final int PLAYBACK_STATE_PAUSED = 1;
  private static final int PLAYBACK_STATE_PLAYING_BUFFERING = 2;
  private static final int PLAYBACK_STATE_STOPPED = 3;
  // extras tags
  private static final String EXTRA_SESSION_ID = "session_id";
  /**
   * Both extras are written by launchActivity and read in onCreate; DMR launches pass session id
   * 0.
   */
  private static final String EXTRA_DMR_MODE = "DMR_MODE";

  private static final CookieManager cookieManager;
  static {
    cookieManager = new CookieManager();
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
  }

  /**
   * Created while the activity is constructed, so it runs on the main looper; it holds the
   * activity only weakly.
   */
  private final Handler messageHandler = new ActivityHandler(this);

  private AppSettings settings;
  private boolean dmrMode;
  /**
   * Starts at -1, which matches no state, so onAudioFocusChange ignores focus changes until the
   * first updatePlaybackState call.
   */
  private int playbackState = -1;
  /**
   * Kept across player rebuilds so initializePlayer can reload the same stream after a release.
   */
  private String mediaUrl;
  private long sessionId;
  /**
   * Fraction of the duration to start at in session mode; reportDuration applies it once the
   * duration is known, and an explicit seek clears it.
   */
  private float startFraction;
  // player
  private PlayerView playerView;
  private SimpleExoPlayer player;
  private MediaSource mediaSource;
  private DefaultTrackSelector trackSelector;
  /**
   * Built once in initViews and reused each time the player is rebuilt.
   */
  private DefaultTrackSelector.Parameters trackSelectorParameters;
  private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
  // player state
  private boolean playWhenReady;
  /**
   * With playWhenReady above, filled by savePlayerState on release and consumed by
   * initializePlayer on rebuild; positionMs at C.TIME_UNSET, which is negative, means nothing to
   * restore.
   */
  private int windowIndex;
  private long positionMs;
  // audio settings
  private static float volume = 1.0f;
  /**
   * volume and muted are static so the level carries over to the next instance; volume is a player
   * gain from 0 to 1.
   */
  private static boolean muted;
  private AudioManager audioManager;
  private boolean hasAudioFocus;

  // ======================================================= Public APIs

  /** Pauses DMR playback */
  public static void pause() {
    try {
      ExoPlayerActivity activity = current;
      if (activity != null) {
        // request
        Object monitor = new Object();
        // A fresh monitor makes sendMessageAndWait block until the handler has processed the pause
        // or 7000 ms pass.
        Message message = Message.obtain(activity.messageHandler, MSG_CHANGE_STATE);
        message.arg1 = 0;
        message.obj = monitor;
        // send
        sendMessageAndWait(activity.messageHandler, message);
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  /** Resumes DMR playback */
  public static void play() {
    try {
      ExoPlayerActivity activity = current;
      if (activity != null) {
        // request
        Object monitor = new Object();
        Message message = Message.obtain(activity.messageHandler, MSG_CHANGE_STATE);
        message.arg1 = 1;
        message.obj = monitor;
        // send
        sendMessageAndWait(activity.messageHandler, message);
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  /** Seeks playback stream */
  public static void seekTo(float seconds) {
    try {
      ExoPlayerActivity activity = current;
      if (activity != null) {
        // request
        Object monitor = new Object();
        Message message = Message.obtain(activity.messageHandler, MSG_SEEK_TO);
        message.obj = monitor;
        // Fractional seconds are truncated, e.g. 12.9 becomes 12.
        message.arg1 = (int) seconds;
        // send
        sendMessageAndWait(activity.messageHandler, message);
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  /** Starts DMR playback session */
  public static void startPlayback(PlaybackController.PlaybackRequest request) {
    try {
      // finishCurrent clears current first, so launchActivity below starts a new instance instead
      // of reusing the old one.
      finishCurrent();
      launchActivity(0, true);
      ExoPlayerActivity activity = current;
      if (activity != null) {
        // request
        Message message = Message.obtain(activity.messageHandler, MSG_LOAD);
        // The request itself serves as the monitor, so this call waits until the media has been
        // loaded.
        message.obj = request;
        sendMessageAndWait(activity.messageHandler, message);
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  /** Sets mute for DMR session */
  public static void setMuted(int value) {
    try {
      // Only 1 mutes and any other value unmutes; the flag is stored even with no instance, and
      // initializePlayer applies it later.
      muted = (value == 1);
      ExoPlayerActivity activity = current;
      if (activity != null) {
        // request
        Object monitor = new Object();
        Message message = Message.obtain(activity.messageHandler, MSG_APPLY_VOLUME);
        message.obj = monitor;
        // send
        sendMessageAndWait(activity.messageHandler, message);
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  /** Sets playback level for DMR session */
  public static void setVolume(float percent) {
    try {
      // percent is scaled to a player gain, e.g. 50 becomes 0.5.
      volume = percent / 100.0f;
      ExoPlayerActivity activity = current;
      if (activity != null) {
        // request
        Object monitor = new Object();
        Message message = Message.obtain(activity.messageHandler, MSG_APPLY_DEFAULT_VOLUME);
        message.obj = monitor;
        // send
        sendMessageAndWait(activity.messageHandler, message);
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  /** Stops any DMR session */
  public static void stop() {
    try {
      ExoPlayerActivity activity = current;
      if (activity != null) {
        // request
        Object monitor = new Object();
        Message message = Message.obtain(activity.messageHandler, MSG_STOP_PLAYBACK);
        message.obj = monitor;
        // send
        sendMessageAndWait(activity.messageHandler, message);
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  /** Starts video playback for AirPlay session */
  public static void playAirplayVideo(final long sessionId, final String url, final float startFraction,
      final String contentUUID, final String hlsKey) {
    try {
      Log.i(TAG, "airplayPlayVideo: " + url + " " + startFraction + " " + contentUUID + " "
          + hlsKey);
      finishCurrent();
      // onCreate stores this id, and the session-keyed calls below compare against it.
      launchActivity(sessionId, false);
      ExoPlayerActivity activity = current;
      if (activity != null) {
        // request
        AirPlayRequest request = new AirPlayRequest();
        Message message = Message.obtain(activity.messageHandler, MSG_LOAD);
        request.url = url;
        request.startFraction = startFraction;
        request.contentUUID = contentUUID;
        request.hlsKey = hlsKey;
        message.obj = request;
        // send
        sendMessageAndWait(activity.messageHandler, message);
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  /** Seeks playback for the given AirPlay session */
  public static void seekSession(final long sessionId, final float seconds) {
    try {
      ExoPlayerActivity activity = current;
      // Calls for any other session id are dropped, so they cannot control a newer session.
      if (activity != null && activity.sessionId == sessionId) {
        // request
        Object monitor = new Object();
        Message message = Message.obtain(activity.messageHandler, MSG_SEEK_TO);
        message.obj = monitor;
        message.arg1 = (int) seconds;
        // send
        sendMessageAndWait(activity.messageHandler, message);
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  /** Sets playback state for AirPlay session */
  public static void setSessionPlaybackState(final long sessionId, final int state) {
    try {
      ExoPlayerActivity activity = current;
      if (activity != null && activity.sessionId == sessionId) {
        // request
        Object monitor = new Object();
        Message message = Message.obtain(activity.messageHandler, MSG_CHANGE_STATE);
        // Only state 1 resumes; every other value pauses.
        message.arg1 = state;
        message.obj = monitor;
        // send
        sendMessageAndWait(activity.messageHandler, message);
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  /** Sets default volume */
  public static void setDefaultVolume(final long sessionId, final float level) {
    try {
      // level is used as the gain directly, without the percent scaling of setVolume, and
      // sessionId is not checked.
      volume = level;
      ExoPlayerActivity activity = current;
      if (activity != null) {
        // request
        Object monitor = new Object();
        Message message = Message.obtain(activity.messageHandler, MSG_APPLY_DEFAULT_VOLUME);
        message.obj = monitor;
        // send
        sendMessageAndWait(activity.messageHandler, message);
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  /** Stops playback of the given AirPlay session */
  public static void stopSession(final long sessionId) {
    try {
      ExoPlayerActivity activity = current;
      if (activity != null && activity.sessionId == sessionId) {
        // request
        Object monitor = new Object();
        Message message = Message.obtain(activity.messageHandler, MSG_STOP_PLAYBACK);
        message.obj = monitor;
        // send
        sendMessageAndWait(activity.messageHandler, message);
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  /** Finishes the given AirPlay session */
  public static void finishSession(final long sessionId) {
    ExoPlayerActivity activity = current;
    // Finishes only when the id matches the running session.
    if (activity != null && activity.sessionId == sessionId) {
      finishCurrent();
    }
  }

  /** Ignores any AirPlay session */
  public static void ignoreSession(final long sessionId) {
    // nothing to do
  }

  /** Whether or not there is an active session or DMR transport */
  public static boolean isActive() {
    synchronized (lock) {
      return current != null;
    }
  }

  /** Returns true if the URL points to a DASH, SmoothStreaming or HLS stream */
  public static boolean isSupported(final String url) {
    // Progressive URLs infer C.TYPE_OTHER and return false here, although buildMediaSource can
    // play them.
    int type = Util.inferContentType(Uri.parse(url), null);
    return type == C.TYPE_DASH || type == C.TYPE_SS || type == C.TYPE_HLS;
  }

  // ========================================================= State Machine

  private void loadRequest(final AirPlayRequest request) {
    // Reports buffering and keeps the start fraction so reportDuration can seek once the duration
    // is known; if the player is released, only mediaUrl is stored and initializePlayer loads it
    // on rebuild.
    this.mediaUrl = request.url;
    this.startFraction = request.startFraction;
    resetPositionState();
    updatePlaybackState(PLAYBACK_STATE_PLAYING_BUFFERING, false);
    requestAudioFocus();
    // load
    if (player != null) {
      mediaSource = buildMediaSource(Uri.parse(mediaUrl));
      // Resetting position and state discards whatever the previous stream left behind.
      player.prepare(mediaSource, true, true);
    }
  }

  private void finishActivity() {
    // Runs from onDestroy; current is cleared only if it still points here, since a newer instance
    // may already be current, and notifyAll wakes any launchActivity waiting on lock.
    synchronized (lock) {
      // finish
      abandonAudioFocus();
      if (!isFinishing())
        finish();
      // deactivate
      if (current == this) {
        current = null;
        lock.notifyAll();
      }
    }
  }

  private void loadMedia(PlaybackController.PlaybackRequest request) {
    // Unlike loadRequest, this reports stopped and starts at 0; playback begins on a play command,
    // because initializePlayer set playWhenReady to false in DMR mode.
    this.mediaUrl = request.uri;
    this.startFraction = 0;
    resetPositionState();
    updatePlaybackState(PLAYBACK_STATE_STOPPED, false);
    requestAudioFocus();
    // load
    if (player != null) {
      mediaSource = buildMediaSource(Uri.parse(mediaUrl));
      player.prepare(mediaSource, true, true);
    }
  }

  private void applyVolume() {
    if (player != null) {
      // Unlike applyDefaultVolume, this honours the mute flag.
      if (muted) {
        player.setVolume(0f);
      } else {
        player.setVolume(volume);
      }
    }
  }

  private void applyDefaultVolume() {
    if (player != null) {
      player.setVolume(volume);
    }
  }

  private void pausePlayer() {
    // The reported state changes even when the player is released, and leaving the playing state
    // stops the progress reports.
    updatePlaybackState(PLAYBACK_STATE_PAUSED, false);
    if (player != null) {
      player.setPlayWhenReady(false);
    }
  }

  private void resumePlayer() {
    updatePlaybackState(PLAYBACK_STATE_PLAYING_NORMAL, false);
    if (player != null) {
      player.setPlayWhenReady(true);
    }
  }

  private void seekPlayerTo(final float seconds) {
    if (player != null) {
      startFraction = 0;
      // seconds * 1000 is used directly as a millisecond position, e.g. 45 -> 45000 ms.
      // startFraction is cleared so reportDuration will not override the explicit seek.
      int position = (int) (seconds * 1000);
      player.seekTo(position);
    }
  }

  private void stopPlayback() {
    // Releasing saves the position, then the activity closes after 7000 ms unless launchActivity
    // reuses it and cancels the pending finish.
    releasePlayer();
    updatePlaybackState(PLAYBACK_STATE_STOPPED, false);
    scheduleFinish(false);
  }

  // ======================================================= Player impl

  private class PlayerListener implements Player.EventListener {

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
      // unused
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
      // tracks stub
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      // Events from an instance that is no longer current are ignored, so they cannot overwrite
      // the reports of its successor.
      if (current == ExoPlayerActivity.this) {
        if (playbackState == Player.STATE_READY) {
          // reports the duration and applies the AirPlay start position once it is known
          reportDuration();
          if (playWhenReady) {
            updatePlaybackState(PLAYBACK_STATE_PLAYING_NORMAL, false);
          } else {
            updatePlaybackState(PLAYBACK_STATE_PAUSED, false);
          }
        } else if (playbackState == Player.STATE_ENDED) {
          // ended=true reaches MirrorSession only; DMR reporting gets just the stopped state.
          updatePlaybackState(PLAYBACK_STATE_STOPPED, true);
          scheduleFinish(false);
        }
      }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
      if (current != ExoPlayerActivity.this) {
        return;
      }
      // The error is not shown; the session is reported stopped and the activity closes after 7000
      // ms.
      updatePlaybackState(PLAYBACK_STATE_STOPPED, false);
      scheduleFinish(false);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }
  }

  private void releasePlayer() {
    if (player != null) {
      // Saving first lets initializePlayer resume at the same window and position.
      savePlayerState();
      // stop
      player.release();
      player = null;
      mediaSource = null;
      trackSelector = null;
    }
  }

  private void requestAudioFocus() {
    try {
      if (!hasAudioFocus) {
        // hasAudioFocus records the grant, so repeated loads do not request focus again and
        // abandonAudioFocus gives up only focus actually held.
        int result =
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
          Log.e(TAG, "failed to request audio focus");
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  private static void launchActivity(final long sessionId, final boolean dmrMode) {
    try {
      synchronized (lock) {
        // check
        if (current != null && !current.isFinishing()) {
          // A running instance that is not finishing is reused: its pending finish is cancelled
          // and no new activity is started.
          current.scheduleFinish(true);
          return;
        }
        // launch
        current = null;
        // Up to three launch attempts: lock.wait releases lock so onCreate can set current and
        // notify, and the loop ends once current is set or after three 7000 ms waits.
        for (int i = 3; current == null && i-- > 0;) {
          Context context = VeldeRexAppImpl.getInstance();
          Intent intent = new Intent(context, ExoPlayerActivity.class);
          intent.putExtra(EXTRA_SESSION_ID, sessionId);
          intent.putExtra(EXTRA_DMR_MODE, dmrMode);
          // Needed to start an activity from the application context, which has no task of its
          // own.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
          // wait
          try {
            lock.wait(7000);
          } catch (InterruptedException e) {
            Log.d(TAG, "", e);
          }
        }
        // check (we've failed to start activity)
        if (current == null) {
          Log.e(TAG, "Failed to initialize ExoPlayerActivity");
        }
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  // ============================================ MSG_REPORT_PROGRESS

  /** Reports current player progress to device listener */
  private void scheduleProgressUpdate() {
    // send progress
    try {
      if (player != null) {
        // retrieve current time and duration
        int position = (int) player.getCurrentPosition();
        // Both values arrive in milliseconds and are reported in whole seconds; the long division
        // happens before the float conversion, e.g. 90500 ms gives 90.
        float duration = player.getDuration() / 1000;
        // send progress
        if (dmrMode) {
          // An unknown duration (C.TIME_UNSET) divides to a negative number and is not reported.
          if (duration > 0)
            PlaybackController.setDuration((int) duration);
          PlaybackController.setPosition(position / 1000);
        } else {
          if (duration > 0)
            MirrorSession.setDuration(sessionId, duration);
          MirrorSession.setPosition(sessionId, position / 1000);
        }
      }
    } catch (Throwable e) {
      Log.e(TAG, Log.getStackTraceString(e));
    }
    // schedule next update
    messageHandler.removeMessages(MSG_REPORT_PROGRESS);
    // Removing before posting keeps a single chain of reports even when updatePlaybackState
    // restarts it; the chain runs until cancelProgressUpdate or onDestroy clears it.
    Message message = messageHandler.obtainMessage(MSG_REPORT_PROGRESS);
    messageHandler.sendMessageDelayed(message, 1000);
  }

  private static void finishCurrent() {
    try {
      synchronized (lock) {
        if (current != null) {
          // current is cleared at once rather than in onDestroy, so handler messages for the old
          // instance are ignored from here on and a new launch does not reuse it.
          current.finish();
          current = null;
        }
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  // ======================================================= AirPlayRequest

  private static class AirPlayRequest {
    public String url;
    public float startFraction;
    public String contentUUID;
    public String hlsKey;
  }

  private static class ActivityHandler extends Handler {

    /**
     * Weak so queued or delayed messages do not keep a destroyed activity alive.
     */
    private final WeakReference activityRef;

    ActivityHandler(final ExoPlayerActivity activity) {
      this.activityRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      // retrieve activity
      ExoPlayerActivity activity = (ExoPlayerActivity) activityRef.get();
      // run function
      Object object = msg.obj;
      // Messages for an instance that is gone or no longer current are dropped, but the waiter is
      // still notified so the sender does not sit out the full timeout.
      if (activity != null && activity == current) {
        try {
          switch (msg.what) {
            case MSG_LOAD:
              if (object instanceof ExoPlayerActivity.AirPlayRequest) {
                activity.loadRequest((ExoPlayerActivity.AirPlayRequest) object);
              } else if (object instanceof PlaybackController.PlaybackRequest) {
                activity.loadMedia((PlaybackController.PlaybackRequest) object);
              }
              break;
            case MSG_CHANGE_STATE:
              if (msg.arg1 == 1)
                activity.resumePlayer();
              else
                activity.pausePlayer();
              break;
            case MSG_STOP_PLAYBACK:
              activity.stopPlayback();
              break;
            case MSG_SEEK_TO:
              // arg1 holds truncated seconds, so seeks have whole-second precision.
              activity.seekPlayerTo(msg.arg1);
              break;
            case MSG_APPLY_DEFAULT_VOLUME:
              activity.applyDefaultVolume();
              break;
            case MSG_APPLY_VOLUME:
              activity.applyVolume();
              break;
            case MSG_REPORT_PROGRESS:
              activity.scheduleProgressUpdate();
              break;
            case MSG_FINISH:
              activity.finish();
              break;
          }
        } catch (Throwable e) {
          Log.e(TAG, "", e);
        }
        // notify
        if (object != null) {
          // Outside the try, so a waiting caller is released even if the action threw.
          synchronized (object) {
            object.notifyAll();
          }
        }
      } else if (object != null) {
        synchronized (object) {
          object.notifyAll();
        }
      }
    }
  }

  // ========================================================= Monitor impl

  private void scheduleFinish(boolean cancel) {
    synchronized (lock) {
      // The pending finish is removed first, so cancel=true only withdraws it and false restarts
      // the 7000 ms countdown.
      messageHandler.removeMessages(MSG_FINISH);
      // notify
      if (!cancel) {
        Message message = messageHandler.obtainMessage(MSG_FINISH);
        messageHandler.sendMessageDelayed(message, 7000);
      }
    }
  }

  // ====================================================== AudioFocusChange

  private void abandonAudioFocus() {
    try {
      if (hasAudioFocus) {
        audioManager.abandonAudioFocus(this);
        hasAudioFocus = false;
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  private void reportDuration() {
    // Called on every STATE_READY and from preparePlayback, so the duration is reported repeatedly
    // while the start seek stays guarded by startFraction.
    try {
      long duration = player.getDuration() / 1000;
      // Negative durations (unknown, C.TIME_UNSET) skip both the report and the start seek.
      if (duration >= 0) {
        if (dmrMode)
          PlaybackController.setDuration((int) duration);
        else
          MirrorSession.setDuration(sessionId, duration);
        // apply start position
        if (startFraction > 0 && startFraction < 1) {
          // E.g. a 200 s stream with startFraction 0.25 seeks to 50 * 1000 = 50000 ms; clearing
          // the fraction keeps the seek to once, since STATE_READY fires again after it.
          player.seekTo((int) (duration * startFraction) * 1000);
          startFraction = 0;
        }
      }
    } catch (Throwable e) {
      Log.e(TAG, Log.getStackTraceString(e));
    }
  }

  // ========================================================= Utility

  private void initViews() {
    // initialize player
    playerView = findViewById(R.id.player_view);
    // On some device profiles the on-screen controls are turned off.
    if (DeviceProfile.hidesPlayerControls())
      playerView.setUseController(false);
    playerView.requestFocus();
    trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
    // initialize monitor
    audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(this, this);
    audioCapabilitiesReceiver.register();
    ViewUtils.setInputEnabled(playerView, false);
    // register activity
    initActivity(this);
  }

  private void initializePlayer() {
    // An existing player is reused, but the media below is still re-prepared whenever a URL is
    // set.
    if (player == null) {
      AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
      DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
      trackSelector = new DefaultTrackSelector(trackSelectionFactory);
      trackSelector.setParameters(trackSelectorParameters);
      player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).build();
      player.addListener(new PlayerListener());
      // DMR playback waits for an explicit play command; session mode starts as soon as media is
      // ready.
      player.setPlayWhenReady(!dmrMode);
      if (muted)
        player.setVolume(0f);
      else
        player.setVolume(volume);
      playerView.setPlayer(player);
      playerView.setPlaybackPreparer(this);
    }
    if (mediaUrl != null) {
      mediaSource = buildMediaSource(Uri.parse(mediaUrl));
      player.prepare(mediaSource, true, true);
      // Only a position saved by savePlayerState is restored, since after resetPositionState
      // positionMs is negative; resetting afterwards stops a later rebuild from seeking again.
      if (positionMs > 0) {
        player.setPlayWhenReady(playWhenReady);
        player.seekTo(windowIndex, positionMs);
        resetPositionState();
      }
    }
  }

  private MediaSource buildMediaSource(Uri uri) {
    return buildMediaSource(uri, null);
  }

  private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
    int type = Util.inferContentType(uri, overrideExtension);
    String userAgent = Util.getUserAgent(this, "AirReceiver");
    // Connect and read timeouts of 30000 ms each; the last argument lets redirects cross between
    // http and https.
    DefaultHttpDataSourceFactory dataSourceFactory =
        new DefaultHttpDataSourceFactory(userAgent, 30000, 30000, true);
    switch (type) {
      case C.TYPE_DASH:
        return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
      case C.TYPE_SS:
        return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
      case C.TYPE_HLS:
        return new HlsMediaSource.Factory(dataSourceFactory)
            .setExtractorFactory(new DefaultHlsExtractorFactory()).createMediaSource(uri);
      case C.TYPE_OTHER: // progressive
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
      default:
        throw new IllegalStateException("Unsupported type: " + type);
    }
  }

  private void resetPositionState() {
    // Defaults for a fresh load: play when ready, with no window and no saved position.
    playWhenReady = true;
    // unset window index and position
    windowIndex = -1;
    positionMs = C.TIME_UNSET;
  }

  private void savePlayerState() {
    if (player != null) {
      playWhenReady = player.getPlayWhenReady();
      windowIndex = player.getCurrentWindowIndex();
      // Clamped at 0 so a negative position is never stored.
      positionMs = Math.max(0, player.getContentPosition());
    }
  }

  private void updatePlaybackState(int state, boolean ended) {
    playbackState = state;
    if (dmrMode) {
      PlaybackController.setPlayState(state);
    } else {
      MirrorSession.setState(sessionId, state, ended);
    }
    // report progress
    if (state == PLAYBACK_STATE_PLAYING_NORMAL) {
      // Only the normal playing state keeps the once-per-second report running; paused, buffering
      // and stopped cancel it.
      scheduleProgressUpdate();
    } else {
      cancelProgressUpdate();
    }
    // reset position
    if (state == PLAYBACK_STATE_STOPPED) {
      // On stop the reported position also returns to 0.
      if (dmrMode) {
        PlaybackController.setPosition(0);
      } else {
        MirrorSession.setPosition(sessionId, 0);
      }
    }
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    try {
      Log.d(TAG, this + "@onAudioFocusChange: " + focusChange);
      // Only a playing current instance reacts; gain resumes, while every other change, including
      // transient loss and ducking, pauses without changing playbackState, so a later gain resumes
      // again.
      if (this == current && playbackState == PLAYBACK_STATE_PLAYING_NORMAL) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
          if (player != null)
            player.setPlayWhenReady(true);
        } else {
          if (player != null)
            player.setPlayWhenReady(false);
        }
      }
    } catch (Throwable e) {
      Log.e(TAG, "", e);
    }
  }

  // ==================================================== AudioCapabilities.Listener

  @Override
  public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
    // Ignored when there is no player or this instance is no longer current.
    if (player == null || current != this) {
      return;
    }
    // release player
    Log.d(TAG, "onAudioCapabilitiesChanged(), rebuild pipeline.");
    // Released now and rebuilt from a posted task, so initializePlayer runs after this callback
    // returns; the saved position lets it continue where it was.
    releasePlayer();
    // reload
    messageHandler.post(new Runnable() {
      @Override
      public void run() {
        initializePlayer();
      }
    });
  }

  private void cancelProgressUpdate() {
    messageHandler.removeMessages(MSG_REPORT_PROGRESS);
  }

  // ================================================================ Platform's hooks


  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate: " + this);
    super.onCreate(savedInstanceState);
    // Hardware volume keys control the music stream that playback uses.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // window
    Window window = getWindow();
    // requestFeature must come before setContentView.
    window.requestFeature(Window.FEATURE_NO_TITLE);
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    WindowManager.LayoutParams params = window.getAttributes();
    // Turns the button backlight off.
    params.buttonBrightness = 0.0f;
    params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    window.setAttributes(params);
    window.setBackgroundDrawable(null);
    // create modules
    this.settings = ((AppContainer) getApplication()).getPrefs();
    // objects
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    // activity params
    sessionId = getIntent().getLongExtra(EXTRA_SESSION_ID, 0);
    // Missing extras give session 0 and session mode.
    dmrMode = getIntent().getBooleanExtra(EXTRA_DMR_MODE, false);
    // load view
    if (settings.isTextureViewEnabled()) {
      setContentView(R.layout.exoplayer_movie_view_texture);
    } else {
      setContentView(R.layout.exoplayer_movie_view);
    }
    // init
    initViews();
    // mark as ready
    synchronized (lock) {
      // Publishing current and notifying wakes launchActivity, which waits on lock for this.
      current = this;
      lock.notifyAll();
    }
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy: " + this);
    super.onDestroy();
    // update volume
    if (!muted && player != null && (current == this || current == null)) {
      // Keeps the player's gain for the next instance, unless muted (a gain of 0 would be saved)
      // or a newer instance is already current.
      volume = player.getVolume();
    }
    // stop monitor
    if (audioCapabilitiesReceiver != null)
      audioCapabilitiesReceiver.unregister();
    // Drops pending progress reports and finish messages so nothing runs against a destroyed
    // activity.
    messageHandler.removeCallbacksAndMessages(null);
    // finish
    finishActivity();
  }

  @Override
  public void onPause() {
    Log.d(TAG, "onPause: " + this);
    super.onPause();
    // Up to API 23 the player lives from onResume to onPause; on later versions it lives from
    // onStart to onStop, matching the split in the hooks below.
    if (Util.SDK_INT <= 23) {
      if (playerView != null) {
        playerView.onPause();
      }
      releasePlayer();
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // The player view sees keys first, so its controls consume them before the activity.
    return (playerView != null ? playerView.dispatchKeyEvent(event) : false)
        || super.dispatchKeyEvent(event);
  }

  @Override
  public void onResume() {
    Log.d(TAG, "onResume: " + this);
    super.onResume();
    // On newer versions this also builds the player if none exists yet.
    if (Util.SDK_INT <= 23 || player == null) {
      initializePlayer();
      if (playerView != null) {
        playerView.onResume();
      }
    }
  }

  @Override
  public void onStart() {
    Log.d(TAG, "onStart: " + this);
    super.onStart();
    if (Util.SDK_INT > 23) {
      initializePlayer();
      if (playerView != null) {
        playerView.onResume();
      }
    }
  }

  @Override
  public void onStop() {
    Log.d(TAG, "onStop: " + this);
    super.onStop();
    if (Util.SDK_INT > 23) {
      if (playerView != null) {
        playerView.onPause();
      }
      releasePlayer();
    }
  }

  @Override
  public void preparePlayback() {
    // Invoked by PlayerView when playback is requested; here it only reports the duration and
    // applies any pending start fraction.
    reportDuration();
  }

  private static void sendMessageAndWait(final Handler handler, final Message message)
      throws InterruptedException {
    // On the handler's own thread the message runs inline, since waiting there would block the
    // looper that must run it.
    if (Looper.myLooper() == handler.getLooper()) {
      handler.dispatchMessage(message);
    } else if (message.obj != null) {
      // The caller holds the monitor while posting, so the handler's notifyAll cannot run until
      // wait has released it and no notification is lost; wait returns on notify or after 7000 ms.
      synchronized (message.obj) {
        handler.sendMessage(message);
        message.obj.wait(7000);
      }
    } else {
      // Without a monitor the message is posted without waiting.
      handler.sendMessage(message);
    }
  }
}
