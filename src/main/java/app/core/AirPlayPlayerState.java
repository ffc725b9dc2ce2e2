package app.core;

import android.view.Surface;

/**
 * State of one Cast session (a media player, a web receiver app or a screen mirror), as kept by
 * player.ActivePlayerHolder and reported to senders.
 */
public class AirPlayPlayerState {
    public static final int KIND_MEDIA = 0;
    public static final int KIND_WEB = 1;
    public static final int KIND_MIRROR = 2;

    // CastDMRActivity's states: 0 none/idle, 1 playing, 2 buffering, 3 paused
    public static final int STATE_NONE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_PAUSED = 3;

    public final long sessionId;
    public final String appId;
    public final int kind;

    volatile boolean active = true;
    volatile int playerState = STATE_NONE;
    volatile String idleReason = "";
    volatile Surface surface;

    private long frameWindowStart;
    private int framesInWindow;
    private volatile int fps;

    public AirPlayPlayerState(long sessionId, String appId, int kind) {
        this.sessionId = sessionId;
        this.appId = appId;
        this.kind = kind;
    }

    /** The session is open: a screen or app runs for it. */
    public boolean isActive() {
        return active;
    }

    /** It shows something right now: media playing or buffering, a running web app or mirror. */
    public boolean isPlaying() {
        if (!active) {
            return false;
        }
        if (kind == KIND_MEDIA) {
            return playerState == STATE_PLAYING || playerState == STATE_BUFFERING;
        }
        return true;
    }

    public int getPlayerState() {
        return playerState;
    }

    public String getIdleReason() {
        return idleReason;
    }

    public Surface getSurface() {
        return surface;
    }

    public void setPlayerState(int state, String reason) {
        playerState = state;
        idleReason = reason == null ? "" : reason;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Counts one decoded mirror frame; fps is the count of the last whole second. */
    public synchronized void onFrame(long nowMs) {
        if (nowMs - frameWindowStart >= 1000) {
            fps = nowMs - frameWindowStart < 2000 ? framesInWindow : 0;
            frameWindowStart = nowMs;
            framesInWindow = 0;
        }
        framesInWindow++;
    }

    public int getFps() {
        return fps;
    }
}
