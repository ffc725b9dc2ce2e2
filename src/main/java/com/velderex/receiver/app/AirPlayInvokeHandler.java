/*
 * Receives the AirPlay session callbacks and forwards each event to the activity that shows it:
 * video goes to ExoPlayerActivity or AirPlayVideoActivity, photos and slideshows to
 * AirPlayImageActivity, audio metadata to AirTunesActivity, and mirroring to AirMirrorActivity.
 * Start and stop callbacks move one counter per media kind, and those counters drive the media
 * queries, audio focus and mirror display control. Audio focus is requested when audio goes from
 * none to one active stream and given up when it falls back to none. Passcode display runs on the
 * main looper through two delayed tasks.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.velderex.receiver.lite.R;

import java.io.File;

import airplay.MirrorSession;
import app.core.AirPlayPlayerState;
import app.core.DeviceProfile;
import display.DisplayControl;
import logging.Logger2;
import player.ActivePlayerHolder;

public class AirPlayInvokeHandler implements MirrorSession.Callback, AudioManager.OnAudioFocusChangeListener {
	private final AudioManager audioManager;

	private final Handler mainHandler;

	/**
	 * Set by onShowPasscode before showPasscodeTask is posted, so the delayed task reads the
	 * newest value.
	 */
	private String passcode;
	/**
	 * Each counter goes up on the matching start callback and down on the matching stop callback;
	 * zero means none of that kind is active.
	 */
	private int audioCount;
	private int videoCount;
	private int slideshowCount;
	private int photoCount;
	private int mirrorCount;
	/**
	 * Set by every onPlayVideo call and read by isPlaying to decide which player to ask.
	 */
	private boolean usingExoPlayer;

	/**
	 * Runs 800 ms after onShowPasscode and schedules its own hide 30 seconds later, so a passcode
	 * that is never hidden explicitly still closes.
	 */
	private Runnable showPasscodeTask = new Runnable() {
		@Override
		public void run() {
			AirPlayPasscodeUIActivity.showPasscode(passcode);
			mainHandler.postDelayed(hidePasscodeTask, 30000);
		}
	};

	private Runnable hidePasscodeTask = new Runnable() {
		@Override
		public void run() {
			AirPlayPasscodeUIActivity.finishCurrent();
		}
	};

	public AirPlayInvokeHandler(Context context) {
		mainHandler = new Handler(Looper.getMainLooper());
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * ExoPlayer is chosen only if all three checks pass: there is no HLS key, the player-type
	 * preference is 0, and ExoPlayerActivity reports the location as supported. For example, a
	 * non-empty hlsKey returns false before the preference is even read.
	 */
	private boolean useExoPlayer(String contentLocation, String contentUUID, String hlsKey) {
		if(!TextUtils.isEmpty(hlsKey)) {
			return false;
		}
		if(VeldeRexAppImpl.getInstance().getPrefs().getPlayerType() != 0) {
			return false;
		}
		return ExoPlayerActivity.isSupported(contentLocation);
	}

	/**
	 * Audio and mirroring are left out, unlike hasAnyMedia.
	 */
	public boolean hasVideoOrPhoto() {
		return (videoCount > 0) || (slideshowCount > 0) || (photoCount > 0);
	}

	public boolean hasAnyMedia() {
		return (videoCount > 0) || (slideshowCount > 0) || (photoCount > 0) || (audioCount > 0) || (mirrorCount > 0);
	}

	public boolean isPlaying() {
		if(usingExoPlayer) {
			return ExoPlayerActivity.isActive();
		} else {
			return AirPlayVideoActivity.isVideoPlaying();
		}
	}

	/**
	 * Every request is accepted, whatever its location or UUID.
	 */
	@Override public boolean isRequestAllowed(String contentLocation, String contentUUID) {
		return true;
	}

	/* PLAY/STOP ACTIONS */
	@Override
	public void onPlayVideo(long contextId, String mediaSource, float startPosition, String contentUUID, String hlsKey) {
		// The player is chosen again on each play, so one session can move between the two players
		// from one video to the next.
		usingExoPlayer = useExoPlayer(mediaSource, contentUUID, hlsKey);
		// A play replaces what the session shows, also in the other player.
		if(usingExoPlayer) {
			AirPlayVideoActivity.finishSession(contextId);
			ExoPlayerActivity.playAirplayVideo(contextId, mediaSource, startPosition, contentUUID, hlsKey);
		} else {
			ExoPlayerActivity.finishSession(contextId);
			AirPlayVideoActivity.playVideo(contextId, mediaSource, startPosition, contentUUID, hlsKey);
		}
	}

	@Override
	public void onVideoStop(long contextId) {
		// Both players are told to finish because either one may hold this session.
		videoCount--;
		AirPlayVideoActivity.finishSession(contextId);
		ExoPlayerActivity.finishSession(contextId);
	}

	@Override
	public void onVideoStart(long contextId, String contentLocation, String contentUUID) {
		videoCount++;
		AirPlayVideoActivity.onSessionIdle(contextId);
		ExoPlayerActivity.ignoreSession(contextId);
	}

	/**
	 * The counter is not touched here; photoCount changes only in onPhotoStart and onPhotoStop.
	 */
	@Override
	public void onShowPhoto(long contextId, String contentLocation, String contentUUID) {
		AirPlayImageActivity.showImage(contextId, contentLocation);
	}
	@Override
	public void onPhotoStart(long contextId, String contentLocation, String contentUUID){
		photoCount++;
		AirPlayImageActivity.pauseSession(contextId);
	}


	@Override
	public void onPhotoStop(long contextId) {
		photoCount--;
		AirPlayImageActivity.endSession(contextId);
	}

	@Override
	public void onSlideshowStart(long contextId, String contentLocation, String contentUUID) {
		slideshowCount++;
		AirPlayImageActivity.keepAlive(contextId);
	}

	@Override
	public void onSlideshowStop(long contextId) {
		slideshowCount--;
		AirPlayImageActivity.closeSession(contextId);
}

	/* CONTROLS */
	@Override
	public void onVolume(long contextId, float volume) {
		// Each control goes to both players keyed by contextId, because this handler does not
		// track which player owns a given session.
		AirPlayVideoActivity.setVolumeSession(contextId, volume);
		ExoPlayerActivity.setDefaultVolume(contextId, volume);
	}

	@Override
	public void onSeek(long contextId, float playbackPosition) {
		AirPlayVideoActivity.seekSession(contextId, playbackPosition);
		ExoPlayerActivity.seekSession(contextId, playbackPosition);
	}

	@Override
	public void onPlaybackStateChanged(long contextId, int playbackState) {
		AirPlayVideoActivity.setPlayingState(contextId, playbackState);
		ExoPlayerActivity.setSessionPlaybackState(contextId, playbackState);
	}

	@Override
	public void onStop(long contextId) {
		AirPlayVideoActivity.stopPlaybackSession(contextId);
		ExoPlayerActivity.stopSession(contextId);

		// A stop also clears any image shown for the session, not just video playback.
		AirPlayImageActivity.clearImage(contextId);
	}

	/* AUDIO */
	@Override
	public void onAudioStart() {
		audioCount ++;
		AirTunesActivity.clearMetadata();
		try {
			// Focus is requested only on the step from zero to one active stream. With two
			// overlapping starts the count goes 1 then 2, and only the first start makes a
			// request.
			if (audioCount == 1) {
				// Request audio focus for playback
				int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					// If focus is granted the session volume is full; if it is refused the audio
					// stays muted until onAudioFocusChange reports a gain.
					MirrorSession.setSessionVolume(0L, 1.0f); // full volume
				} else {
					Logger2.warn("AirPlayReceiverInvokeHandler", "failed to request audio focus");
					MirrorSession.setSessionVolume(0L, 0.0f); // mute
				}
			}
		} catch (Throwable e) {
			Logger2.error("AirPlayReceiverInvokeHandler", "", e);
		}
	}

	@Override
	public void onAudioStop() {
		audioCount --;
		AirTunesActivity.release();
		try {
			// Focus is abandoned only when the last active stream stops, which matches the single
			// request made at the first start.
			if (audioCount == 0) {
				// Abandon audio focus when playback complete
				audioManager.abandonAudioFocus(this);
			}
		} catch (Throwable e) {
			Logger2.error("AirPlayReceiverInvokeHandler", "", e);
		}
	}

	@Override
	public void onAudioUrl(String url) {

	}

	@Override
	public void onAudioTitle(String name) {
		AirTunesActivity.setTrackName(name);
	}

	@Override
	public void onAudioAlbum(String name) {
		AirTunesActivity.setAlbumName(name);
	}

	@Override
	public void onAudioArtist(String name) {
		AirTunesActivity.setArtistName(name);
	}

	@Override
	public void onAudioArtwork(byte[] artwork) {
		AirTunesActivity.setAlbumArt(artwork);
	}

	/* MIRROR Callback */
	@Override
	public void onMirrorStart(long contextId, String contentLocation, String contentUUID) {
		// On devices whose profile asks for it, a cast player that is still playing is cleared and
		// awaitFinished is called before the mirror session restarts.
		if(DeviceProfile.stopsCastOnMirror()) {
			AirPlayPlayerState player = ActivePlayerHolder.current;
			if(player != null && player.isPlaying()) {
				ActivePlayerHolder.setActive(0L, "");
				CastMirrorActivity.awaitFinished();
			}
		}
		mirrorCount++;
		AirMirrorActivity.restartSession(contextId);
		// Display control is switched on only at the first concurrent mirror and off in
		// onMirrorStop only when the count returns to zero.
		if(DeviceProfile.hasMirrorDisplayControl() && mirrorCount == 1) {
			DisplayControl.setMirrorActive(true);
		}
	}

	@Override
	public void onMirrorSizeChanged(long contextId, int width, int height, int rotation, int uiFlags) {
		AirMirrorActivity.onVideoSizeChanged(contextId, width, height, rotation, uiFlags);
	}

	@Override
	public void onMirrorStop(long contextId) {
		mirrorCount--;
		AirMirrorActivity.finishIfSession(contextId);
		if(DeviceProfile.hasMirrorDisplayControl() && mirrorCount == 0) {
			DisplayControl.setMirrorActive(false);
		}
	}


	/* PASSCODE HANDLING */
	@Override
	public void onShowPasscode(String passcode) {
		// Removing the pending hide keeps the 30-second timer from an earlier passcode from
		// closing the new one.
		mainHandler.removeCallbacks(hidePasscodeTask);
		this.passcode = passcode;
		mainHandler.postDelayed(showPasscodeTask, 800);
	}

	@Override
	public void onHidePasscode() {
		// Cancelling a pending show keeps a hide that arrives within 800 ms from being followed by
		// a late show.
		mainHandler.removeCallbacks(showPasscodeTask);
		mainHandler.post(hidePasscodeTask);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Logger2.info("AirPlayReceiverInvokeHandler", "onAudioFocusChange: " + focusChange);
		// A gain restores full volume. A loss lowers the volume only while audio is active: a
		// duckable transient loss sets 0.3 and any other loss mutes. With no active audio, losses
		// are ignored.
		if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			MirrorSession.setSessionVolume(0L, 1.0f); // full volume
		} else {
			if (audioCount > 0) {
				if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
					MirrorSession.setSessionVolume(0L, 0.3f); // 30%
				} else {
					MirrorSession.setSessionVolume(0L, 0.0f); // mute
				}
			}
		}
	}

	/* RECORDING */
	@Override
	public void onRecordFinished(final boolean success, final String file) {
		// Nothing happens for a failed recording. On success, work is posted to the front of the
		// main queue because the Toast must be shown from the main looper.
		if(success) {
			mainHandler.postAtFrontOfQueue(new Runnable() {
				public void run() {
					try {
						Context context = VeldeRexAppImpl.getInstance();
						// The media scanner broadcast makes the new file visible in media
						// libraries; the toast shows the path appended to the record_file string.
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						intent.setData(Uri.fromFile(new File(file)));
						context.sendBroadcast(intent);

						Toast.makeText(context,
								context.getResources().getString(R.string.record_file)
								+ file, Toast.LENGTH_LONG).show();
					} catch(Throwable t) {
						Logger2.error("AirPlayReceiverInvokeHandler", "", t);
					}
				}
			});
		}
	}
}
