/*
 * Shows AirPlay video full-screen for one session at a time, controlled through static methods
 * that other threads call with a session id. Each static method finds the current instance, posts
 * a numbered command to its main-thread handler and usually blocks until the handler has run it.
 * playVideo first finishes any old instance, then starts a new one and waits for onCreate to
 * publish it. State, buffering, duration and position are reported to MirrorSession, with position
 * sent once a second while playing. Video plays in the embedded VideoViewEx, or in an external
 * player activity when settings choose one.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;

import com.velderex.receiver.lite.R;
import com.velderex.vplayer.widget.OverlayMediaController;
import com.velderex.vplayer.widget.VideoViewEx;

import java.lang.ref.WeakReference;

import app.core.AppContainer;
import app.core.AppSettings;
import app.core.DeviceProfile;
import app.core.ViewUtils;
import airplay.MirrorSession;

public class AirPlayVideoActivity extends BaseActivity
		implements VideoViewEx.OnPreparedListener,
			VideoViewEx.OnBufferingUpdateListener,
			VideoViewEx.OnErrorListener,
			VideoViewEx.OnCompletionListener,
			VideoViewEx.OnTimedTextListener,
			OverlayMediaController.OverlayListener,
			AudioManager.OnAudioFocusChangeListener {
	private static final String TAG = "AirPlayVideoActivity";
	/**
	 * Monitor that guards the currentInstance handoff; launchSessionActivity waits on it, and
	 * onCreate and releaseSession notify it.
	 */
	private static final Object lock = new Object();
	/**
	 * The only instance that commands and player callbacks act on; any other instance drops its
	 * work. It is volatile so static callers on other threads read it without taking the lock.
	 */
	private static volatile AirPlayVideoActivity currentInstance;
	/**
	 * Static so the level carries across instances: setVolumeSession sets it, onDestroy saves it
	 * from the view and initViews applies it.
	 */
	private static float volume = 1.0f;

	private static class PlayRequest {
		@SuppressWarnings("unused")
		public String label;
		/**
		 * Start position as a fraction of the duration, applied once in onPrepared and only when
		 * strictly between 0 and 1.
		 */
		public float startFraction;
		public String path;
		/**
		 * When non-empty, the embedded view is used even if the external player is configured.
		 */
		public String tlsPsk;
	}

	/**
	 * Runs each numbered command on the main thread, holding only a weak reference so queued or
	 * delayed messages do not keep a finished activity alive.
	 */
	private static class ActivityHandler extends Handler {
		private final WeakReference activityRef;

		ActivityHandler(AirPlayVideoActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final AirPlayVideoActivity activity = (AirPlayVideoActivity) activityRef.get();
			// msg.obj is also the monitor a sendMessageAndWait caller is blocked on; for play
			// requests that monitor is the PlayRequest itself.
			final Object completionLock = msg.obj;

			// Commands for an instance that is no longer current are dropped, but the waiting
			// caller is still woken below so it does not sit out the full timeout.
			if (activity != null && activity == currentInstance) {
				try {
					switch (msg.what) {
					case 1: // play request
						activity.loadVideo((PlayRequest)msg.obj);
						break;
					case 2: // set playing / paused
						if (msg.arg1 == 1) {
							activity.resumePlayback();
						}
						else {
							activity.pausePlayback();
						}
						break;
					case 3: // stop
						activity.stopPlayback();
						break;
					case 4: // seek
						activity.seekToSeconds(msg.arg1);
						break;
					case 5: // volume
						activity.applyVolume();
						break;
					case 6: // progress timer
						activity.reportProgress();
						break;
					case 7: // idle timeout
						activity.releaseSession();
						break;
					default: 
						break; 
					}
				}
				catch (Throwable e) {
					// Exceptions are logged and swallowed so a failing command still reaches the
					// notify and does not escape into the looper.
					Log.e(TAG,  "", e);
				}

				if (completionLock != null) {
					synchronized (completionLock) {
						completionLock.notifyAll();
					}
				}
			}
			else if (completionLock != null) {
				synchronized (completionLock) {
					completionLock.notifyAll();
				}
			}
		}
	}

	/**
	 * Created in a field initializer, so it binds to the looper of the thread that constructs the
	 * activity, which is the main thread.
	 */
	private final Handler handler = new ActivityHandler(this);

	private AudioManager audioManager;
	/**
	 * Tracks a granted focus request so focus is requested and abandoned once each.
	 */
	private boolean hasAudioFocus;

	private long sessionId;
	private View progressView;
	private VideoViewEx videoView;
	private TextView subtitleView;
	private OverlayMediaController mediaController;
	private SubtitleDialog subtitleDialog;
	private View rootView;
	private AppSettings settings;
	private String videoPath;
	private boolean isExternalPlayer;
	// 0 playing, 1 paused, 2 buffering, 3 stopped
	private int playbackState = -1;
	/**
	 * Cleared after use, and by an explicit seek, so the start fraction cannot override a later
	 * seek.
	 */
	private float pendingSeekFraction;

	/**
	 * Set only when the subtitle dialog paused a playing video, so closing the dialog resumes it
	 * exactly once.
	 */
	private boolean resumeAfterSubtitle = false;
	/**
	 * Last seen system UI flags, compared with each new value to find which bits flipped.
	 */
	private int systemUiVisibility = 0;

	private class SubtitleListenerImpl implements SubtitleDialog.SubtitleListener {

		@Override
		public void onSubtitleSelected(String path) {
			// Picking a subtitle turns subtitles on even if settings had them off, then resumes
			// playback if the dialog had paused it.
			videoView.setSubtitleEnabled(true);
			setSubtitleSource(path);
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
	}

	/**
	 * Only an instance whose session matches is finished, so a stale session id cannot close a
	 * newer session.
	 */
	public static void finishSession(long sessionId) {
		AirPlayVideoActivity activity = currentInstance;
		if (activity != null && activity.sessionId == sessionId) {
			finishActiveSession();
		}
	}

	public static void onSessionIdle(long sessionId) {
	}

	/**
	 * On the handler's own thread the message runs at once, because waiting there would block the
	 * looper that must process it. On other threads the monitor is taken before sending, so the
	 * handler's notifyAll cannot fire before wait starts. The wait ends on that notify or after
	 * 7000 ms.
	 */
	private static void sendMessageAndWait(Handler handler, Message msg) throws InterruptedException {
        if (Looper.myLooper() == handler.getLooper()) {
            handler.dispatchMessage(msg);
        }
        else {
			Object lock = msg.obj;
			if (lock != null) {
				synchronized(lock) {
			        handler.sendMessage(msg);
			        msg.obj.wait(7000);
				}
			}
			else {
		        handler.sendMessage(msg);
			}
        }
	}

	private void setupSystemUiListener() {
		try {
			if (ViewUtils.supportsSystemUi) {
				videoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						try {
							// XOR keeps the bits that changed. For example, previous
							// HIDE_NAVIGATION and new 0 give a diff with that bit set while
							// visibility lacks it, so the controller is shown when the navigation
							// bar comes back.
							int diff = systemUiVisibility ^ visibility; 
							systemUiVisibility = visibility;
							
							if (((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) && ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)) {
								mediaController.show();
							}
						}
						catch (Throwable e) {
						}
					}
				});
			}
		}
		catch (Throwable e) {
		}
		
	}
	
	/**
	 * Starts the activity and blocks until onCreate publishes it. lock.wait releases the monitor
	 * so onCreate can enter; each attempt waits up to 7000 ms, with at most three attempts while
	 * currentInstance stays null. A live instance is reused instead, and its pending idle timeout
	 * is cancelled.
	 */
	private static void launchSessionActivity(long sessionId) {
		try {
			synchronized (lock) {
				if (currentInstance == null || currentInstance.isFinishing()) {
					// Drops a finishing instance so the loop below launches a fresh one.
					currentInstance = null;
					for (int attempt = 3; currentInstance == null && attempt > 0; attempt--) {
						Context appContext = VeldeRexAppImpl.getInstance();
						Intent intent = new Intent(appContext, AirPlayVideoActivity.class);
						intent.putExtra("session_id", sessionId);
						// NEW_TASK is needed because the start comes from the application context,
						// not from an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						appContext.startActivity(intent);
						try {
							lock.wait(7000);
						}
						catch (InterruptedException e) {
							Log.d(TAG, "", e);
						}
					}

					if (currentInstance == null) {
						Log.e(TAG, "Failed to initialize AirPlayVideoActivity");
					}
				}
				else {
					currentInstance.setIdleTimeout(true);
				}
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Must run after onCreate has loaded settings and isExternalPlayer, since the subtitle,
	 * decoder and surface options are read from them here.
	 */
	private void initViews() {
		rootView = findViewById(R.id.root);
		videoView = (VideoViewEx) rootView.findViewById(R.id.surface_view);
		progressView = rootView.findViewById(R.id.progress_indicator);
		mediaController = (OverlayMediaController) rootView.findViewById(R.id.media_controller);
		videoView.setOnPreparedListener(this);
		videoView.setOnBufferingUpdateListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);
		mediaController.setOverlayListener(this);
		videoView.setMediaController(mediaController);

		videoView.setOnTimedTextListener(this);
		subtitleView = (TextView) rootView.findViewById(R.id.subtitle_view);
		videoView.setSubtitleEnabled(settings.isSubtitleEnabled());
		subtitleView.setTextSize(settings.getSubtitleSize());
		if (settings.isSubtitleBackgroundEnabled()) {
			subtitleView.setBackgroundColor(settings.getSubtitleBackgroundColor());
		}
		subtitleDialog = new SubtitleDialog();
		mediaController.setSubtitleListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSubtitleButtonClick();
			}
		});
		if (!isExternalPlayer) {
			videoView.setPlayerType(settings.getPlayerType());
		}
		videoView.setUseMediaCodec(settings.isMediaCodecEnabled());
		videoView.setYouTubeHD(settings.isYouTubeHdEnabled());
		videoView.setSurfaceView(settings.isTextureViewEnabled());
		videoView.requestFocus();
		setupSystemUiListener();
		ViewUtils.setSystemUiVisible(videoView, false);
		initActivity(this);
		// Reapplies the volume kept from earlier instances or set while none existed.
		videoView.setVolume(volume);
	}

	private void onSubtitleButtonClick() {
		showSubtitleDialog();
	}

	/**
	 * Pauses a playing video while the dialog is open and records whether to resume; the listener
	 * clears that flag after resuming.
	 */
	private void showSubtitleDialog() {
		if (videoView.isPlaying()) {
			videoView.pause();
			resumeAfterSubtitle = true;
		}
		else
			resumeAfterSubtitle = false;
		subtitleDialog.setSubtitleListener(new SubtitleListenerImpl());
		subtitleDialog.show(getSupportFragmentManager(), "subtitle");
	}

	/**
	 * The state is reported before the view is touched. The external player is never paused from
	 * here.
	 */
	private void pausePlayback() {
		setPlaybackState(MirrorSession.STATE_PAUSED, false);
		if (!isExternalPlayer) {
			videoView.pause();
		}
	}

	private void resumePlayback() {
		setPlaybackState(MirrorSession.STATE_PLAYING, false);
		if (!isExternalPlayer) {
			videoView.start();
		}
	}

	/**
	 * The external player is used only when there is no TLS key; the session is then reported
	 * stopped at once, and no progress is sent. Otherwise loading is reported with the spinner
	 * shown, and onPrepared later hides it and starts playback.
	 */
	private void loadVideo(PlayRequest request) {
		videoPath = request.path;
		pendingSeekFraction = request.startFraction;
		if (isExternalPlayer && TextUtils.isEmpty(request.tlsPsk)) {
			launchExternalPlayer();
			setPlaybackState(MirrorSession.STATE_STOPPED, false);
			return;
		}

		requestAudioFocus();
		progressView.setVisibility(View.VISIBLE);
		setPlaybackState(MirrorSession.STATE_LOADING, false);
		videoView.setTlsPsk(request.tlsPsk);
		videoView.setVideoPath(videoPath);
	}

	/**
	 * Runs from onDestroy and from the idle-timeout command. currentInstance is cleared only if it
	 * is still this, so a newer instance is left alone, and notifyAll wakes any
	 * launchSessionActivity waiter.
	 */
	private void releaseSession() {
		synchronized(lock) {
			abandonAudioFocus();
			if (!this.isFinishing()) {
				finish();
			}
			if (currentInstance == this) {
				currentInstance = null;
				lock.notifyAll();
			}
		}
		
	}

	/**
	 * Seconds become milliseconds, e.g. 42 -> 42000. Clearing the pending fraction stops
	 * onPrepared from seeking back to the start position.
	 */
	private void seekToSeconds(float seconds) {
		if (!isExternalPlayer) {
			pendingSeekFraction = 0;
			videoView.seekTo((int)(seconds * 1000.0f));
		}
	}

	private void applyVolume() {
		videoView.setVolume(volume);
	}

	/**
	 * Request code 1 matches launchExternalPlayer, so finishActivity closes the player it opened.
	 * After a stop an idle timeout starts, and the screen closes 7 s later unless
	 * setIdleTimeout(true) cancels it first.
	 */
	private void stopPlayback() {
		if (isExternalPlayer) {
			finishActivity(1);
		}
		else {
			videoView.stopPlayback();
		}
		setPlaybackState(MirrorSession.STATE_STOPPED, false);
		setIdleTimeout(false);
	}

	private void requestAudioFocus() {
		try {
			if (!hasAudioFocus) {
				// hasAudioFocus is true only when the request is granted, so a denied request is
				// tried again on the next load.
				hasAudioFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
				if (!hasAudioFocus) {
					Log.e(TAG, "failed to request audio focus");
				}
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	@Override
	public void onOverlayShown() {
		ViewUtils.setSystemUiVisible(videoView, true);
	}

	@Override
	public void onOverlayHidden() {
		ViewUtils.setSystemUiVisible(videoView, false);
	}

	private void abandonAudioFocus() {
		try {
			if (hasAudioFocus) {
				audioManager.abandonAudioFocus(this);
				hasAudioFocus = false;
			}
		}
		catch (Throwable e) {
			Log.e(TAG,  "", e);
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		try {
			Log.d(TAG, this + "@onAudioFocusChange: " + focusChange);
			// Acts only while STATE_PLAYING. A focus loss pauses the view without changing
			// playbackState, so regaining focus restarts it.
			if (this == currentInstance && playbackState == MirrorSession.STATE_PLAYING) {
				if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
					if (!isExternalPlayer) {
						videoView.start();
					}
				}
				else {
					if (!isExternalPlayer) {
						videoView.pause();
					}
				}
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Old text is cleared first. A null path hides the view and detaches the subtitle source.
	 */
	private void setSubtitleSource(String subtitlePath) {
		subtitleView.setText("");
		if (subtitlePath != null) {
			subtitleView.setVisibility(View.VISIBLE);
			videoView.setSubtitleUriWithEncoding(Uri.parse(subtitlePath), settings.getSubtitleEncoding());
		}
		else {
			subtitleView.setVisibility(View.GONE);
			videoView.setSubtitleUri(null);
		}
	}

	public static boolean isVideoPlaying() {
		synchronized (lock) {
			// Reading under the lock stops code that holds the lock from clearing or replacing the
			// instance between the null check and the query.
			if (currentInstance == null || currentInstance.videoView == null) {
				return false;
			}
			return currentInstance.videoView.isInPlaybackState();
		}
	}

	@Override
	public void onTimedText(VideoViewEx view, String text) {
		// Timed text arrives as HTML and is rendered as styled text.
		subtitleView.setText(Html.fromHtml(text));
	}

	/**
	 * Always finishes any existing instance, then launches a new one and blocks until its handler
	 * has run loadVideo, using the PlayRequest as the wait monitor. If no instance came up, the
	 * request is dropped after logging.
	 */
	public static void playVideo(long sessionId, String videoPath, float playbackPos, String label, String tlsPsk) {
		try {
			Log.i(TAG, "airplayPlayVideo: " + videoPath + " " + playbackPos + " " + label);

			finishActiveSession();
			launchSessionActivity(sessionId);

			AirPlayVideoActivity activity = currentInstance;
			if (activity != null) {
				PlayRequest request = new PlayRequest();
				Message msg = Message.obtain(activity.handler, 1);
				request.path = videoPath;
				request.startFraction = playbackPos;
				request.label = label;
				request.tlsPsk = tlsPsk;
				msg.obj = request;
				sendMessageAndWait(activity.handler, msg);
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	public static void seekSession(long sessionId, float position) {
		try {
			AirPlayVideoActivity activity = currentInstance;
			if (activity != null && activity.sessionId == sessionId) {
				Object lock = new Object();
				Message msg = Message.obtain(activity.handler, 4);
				msg.obj = lock;
				// The cast drops fractional seconds, e.g. 42.9 -> 42.
				msg.arg1 = (int) position;
				sendMessageAndWait(activity.handler, msg);
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * @param state  0 -> paused, 1 -> playing
	 */
	public static void setPlayingState(long sessionId, int state) {
		try {
			AirPlayVideoActivity activity = currentInstance;
			if (activity != null && activity.sessionId == sessionId) {
				Object lock = new Object();
				Message msg = Message.obtain(activity.handler, 2);
				msg.arg1 = state;
				msg.obj = lock;
				sendMessageAndWait(activity.handler, msg);
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	public static void setVolumeSession(long sessionId, float volume) {
		try {
			// Stored even when no instance exists, and applied without checking the session id, so
			// the next instance picks it up in initViews.
			AirPlayVideoActivity.volume = volume;
			AirPlayVideoActivity activity = currentInstance;
			if (activity != null) {
				Object lock = new Object();
				Message msg = Message.obtain(activity.handler, 5);
				msg.obj = lock;
				sendMessageAndWait(activity.handler, msg);
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	public static void stopPlaybackSession(long sessionId) {
		try {
			AirPlayVideoActivity activity = currentInstance;
			if (activity != null && activity.sessionId == sessionId) {
				Object lock = new Object();
				Message msg = Message.obtain(activity.handler, 3);
				msg.obj = lock;
				sendMessageAndWait(activity.handler, msg);
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * A "package/class" setting targets that exact activity. If that launch throws, a plain
	 * implicit intent is tried, and false comes back only if both fail.
	 */
	private boolean launchExternalPlayer() {
		try {
			Intent intent;
			intent = new Intent(Intent.ACTION_VIEW);
			String playerName = settings.getPlayerPackage();
			if (playerName != null && playerName.indexOf('/') != -1) {
				// Only the first two pieces are used; any further pieces are ignored.
				String[] parts = playerName.split("/");
				intent.setComponent(new ComponentName(parts[0], parts[1]));
			}

			intent.setDataAndType(Uri.parse(videoPath), "video/mp4");
			startActivityForResult(intent, 1);
			return true;
		}
		catch (Throwable e) {
			Log.e(TAG, "", e);
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(videoPath), "video/mp4");
				startActivityForResult(intent, 1);
				return true;
			}
			catch (Throwable e2) {
				Log.e(TAG, "", e2);
				return false;
			}
		}
	}

	/**
	 * Self-rescheduling once-a-second report. Removing any pending command 6 before posting keeps
	 * a single loop running. Milliseconds become whole seconds, e.g. position 125400 -> 125. If
	 * reading fails, position is still reported, as 0.
	 */
	private void reportProgress() {
		int position = 0;

		try {
			position = videoView.getCurrentPosition();
			// Integer division happens before the float conversion, and a duration of 0 or less is
			// not sent.
			float duration = videoView.getDuration() / 1000;
			if (duration > 0) {
				MirrorSession.setDuration(sessionId, duration);
			}
		}
		catch (Throwable e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		MirrorSession.setPosition(sessionId, position / 1000);
		handler.removeMessages(6);
		Message msg = handler.obtainMessage(6);
		handler.sendMessageDelayed(msg, 1000);
	}

	/**
	 * currentInstance is cleared at once, so the old instance's handler drops any commands still
	 * queued for it.
	 */
	private static void finishActiveSession() {
		try {
			synchronized (lock) {
				if (currentInstance != null) {
					currentInstance.finish();
					currentInstance = null;
				}
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	private void cancelProgressReport() {
		handler.removeMessages(6);
	}

	/**
	 * Every state change goes to MirrorSession. Only PLAYING starts the progress loop, and every
	 * other state cancels it. STOPPED also resets the reported position to 0.
	 */
	private void setPlaybackState(int state, boolean isMedia) {
		playbackState = state;
		MirrorSession.setState(sessionId, state, isMedia);
		if (state == MirrorSession.STATE_PLAYING) {
			reportProgress();
		}
		else {
			cancelProgressReport();
		}

		if (state == MirrorSession.STATE_STOPPED) {
			MirrorSession.setPosition(sessionId, 0.0f);
		}
	}

	/**
	 * true only removes a pending timeout; false restarts a 7000 ms countdown, after which command
	 * 7 releases the session.
	 */
	private void setIdleTimeout(boolean cancel) {
		synchronized (lock) {
			handler.removeMessages(7);
			if (!cancel) {
				Message msg = handler.obtainMessage(7);
				handler.sendMessageDelayed(msg, 7000);
			}
		}
	}

	@Override
	public void onBufferingUpdate(VideoViewEx view, int percent) {
		Log.d(TAG, "onBufferingUpdate(" + view +"," + percent + ")");
		// Callbacks from a replaced instance are ignored.
		if (this != currentInstance) {
			return;
		}
		// Percent becomes a fraction, e.g. 45 -> 0.45.
		MirrorSession.setBufferingProgress(sessionId, percent * 1.0f / 100);
	}

	@Override
	public void onCompletion(VideoViewEx view) {
		Log.d(TAG, "onCompletion(" + view +")");
		progressView.setVisibility(View.GONE);
		if (this != currentInstance) {
			return;
		}
		setPlaybackState(MirrorSession.STATE_STOPPED, true);
	}

	@Override
	public boolean onError(VideoViewEx view, int what, int extra) {
		Log.e(TAG, "onError(" + view + "," + what + "," + extra + ")");
		progressView.setVisibility(View.GONE);
		if (this != currentInstance) {
			return true;
		}

        // These two codes take the DRM-unsupported path: a broadcast on devices whose profile asks
        // for it, otherwise a dialog whose button finishes the activity. The playback state is not
        // changed on this path, and true is returned in every case.
        if (what == -1330794744 || what == -1094995529) {
            if (DeviceProfile.usesDrmBroadcast()) {
                Intent drmIntent = new Intent("com.velderex.receiver.DRM_CONTENT_NOT_SUPPORT");
                Log.d(TAG, drmIntent.toString());
                sendBroadcast(drmIntent);
            } else {
                new AlertDialog.Builder(this).setMessage(R.string.drm_file_not_supported)
                        .setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        }).setCancelable(false).show();
            }
		}
		else {
			setPlaybackState(MirrorSession.STATE_STOPPED, false);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ", " + data + ")");
		if (this != currentInstance) {
			return;
		}
		// The external player has returned, so the session is reported stopped as the end of the
		// media.
		setPlaybackState(MirrorSession.STATE_STOPPED, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys adjust the music stream, the same stream used for the audio focus request.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WindowManager.LayoutParams params = window.getAttributes();
		params.buttonBrightness = 0;
		params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setAttributes(params);
		window.setBackgroundDrawable(null);
		settings = ((AppContainer) getApplication()).getPrefs();
		isExternalPlayer = settings.getPlayerType() == 3;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Defaults to 0 when the extra is missing.
		sessionId = getIntent().getLongExtra("session_id", 0);
		setContentView(R.layout.airplay_video_player);
		initViews();
		// Published only after initViews, so waiting threads never see an instance without views;
		// notifyAll wakes launchSessionActivity.
		synchronized (lock) {
			currentInstance = this;
			lock.notifyAll();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only the current instance, or any instance when none is current, saves the volume, so an
		// old instance destroyed after a newer one started cannot overwrite it.
		if (currentInstance == this || currentInstance == null) {
			volume = videoView.getVolume();
		}
		// Drops the queued commands and the pending progress and idle messages.
		handler.removeCallbacksAndMessages(null);

		videoView.stopPlayback();
		if (isExternalPlayer) {
			finishActivity(1);
		}
		// Also abandons audio focus and clears currentInstance if it is still this.
		releaseSession();
	}

	private void applyPendingSeek() {
		try {
			int duration = videoView.getDuration() / 1000;
			MirrorSession.setDuration(sessionId, duration);
			if (pendingSeekFraction > 0.0f && pendingSeekFraction < 1.0f) {
				// The offset is cut to whole seconds before scaling. For example, 200 s at
				// fraction 0.333 gives 66.6 -> 66 -> 66000 ms.
				videoView.seekTo((int)(duration * pendingSeekFraction) * 1000);
				pendingSeekFraction = 0;
			}
		}
		catch (Throwable e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	@Override
	public void onPrepared(VideoViewEx view) {
		Log.d(TAG, "onPrepared(" + view + ")");
		progressView.setVisibility(View.GONE);
		if (currentInstance == this) {
			applyPendingSeek();
			// Starts only if still buffering. A pause that arrived during loading leaves STATE_PAUSED,
			// so playback stays paused.
			if (playbackState == MirrorSession.STATE_LOADING) {
				resumePlayback();
			}
		}
	}

}
