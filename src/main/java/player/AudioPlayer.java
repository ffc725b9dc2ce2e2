/*
 * Gives one audio URL to one backing player at a time, sharing the prepared flag, a queued start
 * and a queued seek among the public calls and the backing players' callbacks. setDataSource
 * releases both players, clears the queued requests and opens a player; onPlayerPrepared replays
 * the queued seek and start, then notifies the listener. onPlayerError either moves the queued
 * requests to a newly opened software player or releases everything and reports the error. Each
 * backing callback first checks that its player is still the current field, so late callbacks from
 * a released player do nothing.
 */
package player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

/**
 * Plays one audio URL (http, file path or file:/content: URI). Player type 0 uses the Android
 * MediaPlayer and falls back to the software player on an error, 1 uses only the Android one and
 * 2 only the software one (com.velderex.vplayer.MediaPlayer), as VideoViewEx does for video.
 * start() and seekTo() before preparation take effect once prepared.
 */
public class AudioPlayer implements AudioPlayerListener {
    private static final String TAG = "AudioPlayer";

    private final Context context;
    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;

    private android.media.MediaPlayer platformPlayer;
    private com.velderex.vplayer.MediaPlayer softPlayer;
    private String url;
    /**
     * While false, start and seekTo only queue their request, and isPlaying, getCurrentPosition
     * and getDuration answer false or 0.
     */
    private boolean prepared;
    private boolean startWhenPrepared;
    /**
     * -1 means no seek is queued; any value of 0 or more is a position in ms that is applied on
     * prepare.
     */
    private long pendingSeek = -1;
    /**
     * Kept so that every newly opened player, including a fallback one, starts at the last volume
     * that was set.
     */
    private float volume = 1.0f;
    /**
     * Only 2 opens the software player first. Any other value opens the Android player, but only 0
     * falls back, so type 1 (or e.g. 5) reports an Android error straight to the listener.
     */
    private int playerType = 0;
    /**
     * Read only in openSoft, so a change takes effect on the next software player that is opened.
     */
    private boolean useMediaCodec;
    // Sizes of the native engine's output buffers; neither backing player has such a setting.
    private int preferredBufferSize;
    private int preferredBufferCount;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setPreferredBufferSize(int size) {
        preferredBufferSize = size;
    }

    public void setPreferredBufferCount(int count) {
        preferredBufferCount = count;
    }

    public void setPlayerType(int type) {
        playerType = type;
    }

    public void setUseMediaCodec(boolean useMediaCodec) {
        this.useMediaCodec = useMediaCodec;
    }

    /**
     * Stops what was playing and starts preparing the new URL; onPrepared or onError follows.
     */
    public void setDataSource(String url) {
        releasePlayers();
        this.url = url;
        prepared = false;
        startWhenPrepared = false;
        pendingSeek = -1;
        if (playerType == 2)
            openSoft();
        else
            openPlatform();
    }

    private Uri toUri(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() == null ? Uri.fromFile(new java.io.File(url)) : uri;
    }

    private void openPlatform() {
        final android.media.MediaPlayer mp = new android.media.MediaPlayer();
        platformPlayer = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer p) {
                // After a release or a fallback, platformPlayer is null or points to another
                // player, so this old player's callback is ignored.
                if (p == platformPlayer)
                    onPlayerPrepared();
            }
        });
        mp.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer p) {
                if (p == platformPlayer && completionListener != null)
                    completionListener.onCompletion(AudioPlayer.this);
            }
        });
        mp.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer p, int what, int extra) {
                if (p == platformPlayer)
                    onPlayerError(what, extra);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            mp.setDataSource(context, toUri(url));
            mp.setVolume(volume, volume);
            mp.prepareAsync();
        } catch (Throwable e) {
            Log.w(TAG, "cannot open " + url, e);
            // A failure while opening takes the same path as a playback error; for type 0 that
            // means falling back to the software player.
            onPlayerError(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void openSoft() {
        final com.velderex.vplayer.MediaPlayer mp = new com.velderex.vplayer.MediaPlayer();
        softPlayer = mp;
        mp.setUseMediaCodec(useMediaCodec);
        mp.setOnPreparedListener(new com.velderex.vplayer.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(com.velderex.vplayer.MediaPlayer p) {
                if (p == softPlayer)
                    onPlayerPrepared();
            }
        });
        mp.setOnCompletionListener(new com.velderex.vplayer.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(com.velderex.vplayer.MediaPlayer p) {
                if (p == softPlayer && completionListener != null)
                    completionListener.onCompletion(AudioPlayer.this);
            }
        });
        mp.setOnErrorListener(new com.velderex.vplayer.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(com.velderex.vplayer.MediaPlayer p, int what, int extra) {
                if (p == softPlayer)
                    onPlayerError(what, extra);
                return true;
            }
        });
        try {
            mp.setDataSource(context, toUri(url), null, new HashMap<String, String>());
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setVolume(volume, volume);
            mp.prepareAsync();
        } catch (Throwable e) {
            Log.w(TAG, "cannot open " + url, e);
            onPlayerError(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void onPlayerPrepared() {
        prepared = true;
        // The seek is applied before the start, so playback begins at the requested position;
        // prepared is already true here, so seekTo goes to the player instead of queuing again.
        if (pendingSeek >= 0) {
            seekTo(pendingSeek);
            pendingSeek = -1;
        }
        if (startWhenPrepared) {
            startWhenPrepared = false;
            start();
        }
        if (preparedListener != null)
            preparedListener.onPrepared(this);
    }

    private void onPlayerError(int what, int extra) {
        Log.d(TAG, "error " + what + "," + extra + " on " + url);
        prepared = false;
        // Type 0: an Android player error hands the URL to the software player.
        if (playerType == 0 && platformPlayer != null) {
            boolean start = startWhenPrepared;
            long seek = pendingSeek;
            releasePlayers();
            startWhenPrepared = start;
            pendingSeek = seek;
            openSoft();
            return;
        }
        // Both players are released before the listener runs; a new setDataSource is needed before
        // anything plays again.
        releasePlayers();
        if (errorListener != null)
            errorListener.onError(this, what, extra);
    }

    @Override
    public void start() {
        if (!prepared) {
            // Replayed by onPlayerPrepared; pause and stop cancel it.
            startWhenPrepared = true;
            return;
        }
        if (platformPlayer != null)
            platformPlayer.start();
        else if (softPlayer != null)
            softPlayer.start();
    }

    @Override
    public void pause() {
        // Cancels a start that was queued before preparation.
        startWhenPrepared = false;
        if (!prepared)
            return;
        if (platformPlayer != null) {
            if (platformPlayer.isPlaying())
                platformPlayer.pause();
        } else if (softPlayer != null) {
            softPlayer.pause();
        }
    }

    @Override
    public void stop() {
        startWhenPrepared = false;
        if (platformPlayer != null) {
            try {
                // MediaPlayer.stop throws IllegalStateException in some states, such as while it
                // is still preparing.
                platformPlayer.stop();
            } catch (IllegalStateException e) {
                // not prepared yet
            }
        }
        if (softPlayer != null)
            softPlayer.stop();
        // The players are kept but count as unprepared, so start only queues a request until the
        // next onPrepared.
        prepared = false;
    }

    public void release() {
        releasePlayers();
        // Unlike setDataSource, this also forgets the URL.
        url = null;
    }

    private void releasePlayers() {
        prepared = false;
        if (platformPlayer != null) {
            android.media.MediaPlayer mp = platformPlayer;
            // The field is cleared before reset so that any callback fired during reset or release
            // fails the identity check.
            platformPlayer = null;
            mp.reset();
            mp.release();
        }
        if (softPlayer != null) {
            com.velderex.vplayer.MediaPlayer mp = softPlayer;
            softPlayer = null;
            mp.reset();
            mp.release();
        }
    }

    @Override
    public boolean isPlaying() {
        if (!prepared)
            return false;
        if (platformPlayer != null)
            return platformPlayer.isPlaying();
        return softPlayer != null && softPlayer.isPlaying();
    }

    @Override
    public void seekTo(long positionMs) {
        if (!prepared) {
            pendingSeek = positionMs;
            return;
        }
        if (platformPlayer != null)
            platformPlayer.seekTo((int) positionMs);
        else if (softPlayer != null)
            softPlayer.seekTo((int) positionMs);
    }

    @Override
    public long getCurrentPosition() {
        if (!prepared)
            return 0;
        if (platformPlayer != null)
            return platformPlayer.getCurrentPosition();
        return softPlayer != null ? softPlayer.getCurrentPosition() : 0;
    }

    /**
     * In ms; 0 while unknown.
     */
    @Override
    public long getDuration() {
        if (!prepared)
            return 0;
        long duration = 0;
        if (platformPlayer != null)
            duration = platformPlayer.getDuration();
        else if (softPlayer != null)
            duration = softPlayer.getDuration();
        // A negative answer such as MediaPlayer's -1 for an unknown duration is reported as 0.
        return Math.max(duration, 0);
    }

    public void setVolume(float volume) {
        // Stored for later players and applied to whichever player is current; the Android one
        // takes precedence if both exist.
        this.volume = volume;
        if (platformPlayer != null)
            platformPlayer.setVolume(volume, volume);
        else if (softPlayer != null)
            softPlayer.setVolume(volume, volume);
    }
}
