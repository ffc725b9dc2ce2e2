/*
 * Shows one mirroring session's video full screen and lets session code drive it through static
 * methods. A single live activity is kept in a static field guarded by a lock. launchActivity
 * starts the activity and waits on the lock until onCreate publishes itself, and onDestroy clears
 * it. Session callbacks check the session id, store the new video geometry in fields and post a
 * layout message to a weakly held UI handler. The player view hands its surface to MirrorSession,
 * and the video size drives both the layout and the picture-in-picture aspect ratio.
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
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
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

import video.MirrorSurfaceView;
import video.SurfaceListener;
import video.SurfaceVideoView;
import video.VideoLayout;

import airplay.MirrorSession;

public class AirMirrorActivity extends BaseActivity implements SurfaceListener {
	private static final String TAG = "AirMirrorActivity";

	/**
	 * Guards instance and is waited on by launchActivity until onCreate or onDestroy notifies.
	 * instance is volatile so static readers see it without locking.
	 */
	private static final Object lock = new Object();
	private volatile static AirMirrorActivity instance;

	private long sessionId;

	private AppSettings settings;
	private final Handler handler = new UiHandler(this);

	private View playerView;
	private View maskView;
	private TextView fpsView;

	private VideoLayout videoView;

	/**
	 * Stays true until the player reports that video has started; only surfaces created after that
	 * also resume video.
	 */
	private boolean awaitingSurface = true;

	private int videoWidth;
	private int videoHeight;
	private int videoRotation;
	private int uiFlags;

	@Override
	protected void onSessionEnd() {
		// Only the current instance stops the session, so an older activity that ends late leaves
		// a newer one alone.
		if(instance == this) {
			MirrorSession.stopSession(false, false, true);
		}
	}

	@Override
	protected void onSessionStop() {
		MirrorSession.stopSession(false, false, true);
	}

	public static void finishIfSession(long sessionId) {
		AirMirrorActivity mirror = instance;
		if (mirror != null && mirror.sessionId == sessionId) {
			closeActivity();
		}
	}

	public static void restartSession(long sessionId) {
		// Closing first clears instance, so launchActivity always starts a fresh activity.
		closeActivity();
		launchActivity(sessionId);
	}

	public static void onVideoSizeChanged(long sessionId, int videoWidth, int videoHeight, int videoRotation, int uiFlags) {
		try {
			AirMirrorActivity mirror = instance;
			if(mirror != null && mirror.sessionId == sessionId) {

				// Written on the caller's thread and read by the UI handler when the layout
				// message runs.
				mirror.videoWidth = videoWidth;
				mirror.videoHeight = videoHeight;
				mirror.videoRotation = videoRotation;
				mirror.uiFlags = uiFlags;

				Message msg = Message.obtain(mirror.handler, MSG_LAYOUT);
				sendMessageSync(mirror.handler, msg);
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * On the UI thread the message is handled at once. On another thread with obj set, the sender
	 * takes obj's monitor before sending, so the handler's notifyAll cannot come before the wait,
	 * then waits up to 7 s. With obj null, as from onVideoSizeChanged, it only posts.
	 */
	private static void sendMessageSync(Handler target, Message msg) throws InterruptedException {
		if(Looper.myLooper() == target.getLooper()) {
			target.dispatchMessage(msg);
		}
		else {
			Object lock = msg.obj;
			if(lock != null) {
				synchronized (lock) {
					target.sendMessage(msg);
					msg.obj.wait(7000);
				}
			}
			else {
				target.sendMessage(msg);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setBackgroundDrawable(null);

		Intent intent = getIntent();
		// Defaults to 0 when the extra is missing.
		sessionId = intent.getLongExtra("session_id", 0);

		VeldeRexAppImpl app = (VeldeRexAppImpl)getApplication();
		settings = app.getPrefs();

		setContentView(R.layout.airmirror_player);

		initPlayer();

		// Published only after the player is built, and the notify wakes launchActivity.
		synchronized (lock) {
			instance = this;
			lock.notifyAll();
		}
	}

	private static final int DELAY_HIDE_CONTROLS = 3000;
	private int systemUiVisibility = 0;

	private Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			ViewUtils.setSystemUiVisible(playerView, false);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		synchronized (lock) {
			// A newer activity may already own the field, so only this one is cleared.
			if(instance == this) {
				instance = null;
				lock.notifyAll();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");

		if(DeviceProfile.isNovoTech() && instance == this) {
			AirPlayInvokeHandler invokeHandler = (AirPlayInvokeHandler)MirrorSession.current;
			if(invokeHandler != null && !invokeHandler.hasVideoOrPhoto()) {
				MirrorSession.stopSession(false, false, true);
			}
		}
	}

	private void initPlayer() {
		// && binds tighter than ||, so the surface video view is used when forced, or when allowed
		// and the session needs it.
		if(settings.isSurfaceVideoViewForced() || settings.isSurfaceVideoViewAllowed() && MirrorSession.needsSurfaceVideoView(sessionId)) {
			SurfaceVideoView videoView = new SurfaceVideoView(this);
			videoView.setSurfaceListener(this);

			playerView = videoView;
		}
		else {
			MirrorSurfaceView surfaceView = new MirrorSurfaceView(this);

			surfaceView.setSurfaceListener(this);

			playerView = surfaceView;
		}

		videoView = (VideoLayout)playerView;

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.root);
		maskView = layout.findViewById(R.id.mask);
		fpsView = (TextView)layout.findViewById(R.id.fps);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		// Index 0 places the player beneath the mask and fps views from the layout.
		layout.addView(playerView, 0, params);

		BaseActivity.initActivity(this);

		ViewUtils.setSystemUiVisible(playerView, false);

		setupUiVisibilityListener();

		if(fpsView != null) {
			if(settings.isFpsDisplayEnabled()) {
				fpsView.setVisibility(View.VISIBLE);

				Message msg = Message.obtain(handler, MSG_FPS);
				handler.sendMessageDelayed(msg, 1000);
			}
		}

		onViewsReady();
	}

	// Hides the system UI again a while after the navigation bar has come back.
	private void setupUiVisibilityListener() {
		try {
			if(ViewUtils.supportsSystemUi) {
				playerView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						try {
							// XOR gives the bits that flipped. Going from 0x2 (hide navigation) to
							// 0 flips that bit and leaves it clear, so the bars are hidden again
							// after 3 s.
							int changed = systemUiVisibility ^ visibility;
							systemUiVisibility = visibility;
							if((changed & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
								handler.postDelayed(hideControlsRunnable, DELAY_HIDE_CONTROLS);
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

	private void updateLayout(int videoWidth, int videoHeight, int videoRotation, int uiFlags) {
		// Size updates need both dimensions positive, while the mask follows uiFlags either way.
		if(videoWidth > 0 && videoHeight > 0) {
			videoView.setVideoSize(videoWidth, videoHeight, videoRotation);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && settings.isPipSupportEnabled()) {
				buildPictureInPictureParams();
			}
		}

		if(maskView != null) {
			if((uiFlags & 0x40) == 0x40) {
				maskView.setVisibility(View.VISIBLE);
			}
			else {
				maskView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onSurfaceCreated(Surface s) {
		MirrorSession.setSurface(sessionId, s);

		if(!awaitingSurface) {
			MirrorSession.resumeVideo(sessionId);
		}
	}

	@Override
	public void onVideoStarted() {
		awaitingSurface = false;
	}

	/**
	 * Holds the activity weakly so queued messages do not keep it alive. Messages act only for the
	 * current instance, but the lock in obj is notified either way, so a sender blocked in
	 * sendMessageSync is released.
	 */
	private static class UiHandler extends Handler {
		private final WeakReference activityRef;

		UiHandler(AirMirrorActivity activity) {
			this.activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AirMirrorActivity activity = (AirMirrorActivity)activityRef.get();

			Object lock = msg.obj;
			if(activity != null && activity == instance) {
				try {
					switch (msg.what) {
						case MSG_LAYOUT:
							activity.updateLayout(activity.videoWidth, activity.videoHeight, activity.videoRotation, activity.uiFlags);
							break;
						case MSG_FPS:
							activity.updateFps();
							break;
						default:
							break;
					}
				}
				catch (Throwable e) {
					Log.e(TAG, "", e);
				}

				if(lock != null) {
					synchronized (lock) {
						lock.notifyAll();
					}
				}
			}
			else if(lock != null) {
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}
	}

	private static final int MSG_LAYOUT = 1;
	private static final int MSG_FPS = 2;

	private void updateFps() {
		String fpsString = MirrorSession.getFpsText(true, true);
		if(fpsString == null) {
			fpsString = "";
		}

		fpsView.setText(fpsString);

		// Reschedules itself each second; the chain stops once the handler no longer sees this
		// activity as the current instance.
		Message msg = Message.obtain(handler, MSG_FPS);
		handler.sendMessageDelayed(msg, 1000);
	}

	private static void launchActivity(final long sessionId) {
		try {
			synchronized (lock) {
				// A finishing instance counts as absent. Up to three starts are tried, each
				// waiting up to 7 s. The wait releases the lock so onCreate can publish, and if
				// all three fail the session is stopped.
				if (instance == null || instance.isFinishing()) {
					instance = null;

					int retries = 3;

					while (instance == null && retries-- > 0) {
						Context context = VeldeRexAppImpl.getInstance();
						Intent intent = new Intent(context, AirMirrorActivity.class);
						intent.putExtra("session_id", sessionId);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);

						try {
							lock.wait(7000);
						}
						catch (InterruptedException e) {
							Log.d(TAG, "", e);
						}
					}

					if(instance == null) {
						Log.e(TAG, "Failed to initialize AirMirrorActivity");
						MirrorSession.stopSession(false, false, true);
					}
				}
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	private static void closeActivity() {
		try {
			synchronized (lock) {
				if(instance != null) {
					// Clearing at once lets a relaunch go ahead without waiting for onDestroy.
					instance.finish();
					instance = null;
				}
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && settings.isPipSupportEnabled() && videoWidth > 0 && videoHeight > 0) {
			enterPictureInPictureMode(buildPictureInPictureParams());
		}
	}

	private PictureInPictureParams buildPictureInPictureParams() {
		int videoWidth;
		int videoHeight;

		// Rotations of 90 or 270 swap the sides, so 1920x1080 at 90 gives a 1080:1920 ratio. The
		// params are also set on the activity.
		if(videoRotation == 90 || videoRotation == 270) {
			videoWidth = this.videoHeight;
			videoHeight = this.videoWidth;
		}
		else {
			videoWidth = this.videoWidth;
			videoHeight = this.videoHeight;
		}

		PictureInPictureParams params = PictureInPictureFactory.newBuilder().
				setAspectRatio(new Rational(videoWidth, videoHeight)).build();

		setPictureInPictureParams(params);

		return params;
	}
}
