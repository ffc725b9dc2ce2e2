package player;

import android.view.Surface;

import com.velderex.receiver.app.CastDMRActivity;
import com.velderex.receiver.app.CastMediaShellActivity;
import com.velderex.receiver.app.CastMirrorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import app.core.AirPlayPlayerState;
import dial.DialServer;

/**
 * Registry of the Cast sessions: one active session at a time (media player, web receiver app or
 * screen mirror). The screens report into it and the Cast channel reads it to answer senders.
 */
public final class ActivePlayerHolder {

    /** Told whenever a session changes or ends, so the channel can send a status to senders. */
    public interface Listener {
        void onSessionChanged(AirPlayPlayerState session);

        void onSessionEnded(AirPlayPlayerState session, String reason);
    }

    /** The active Cast session, null if none. */
    public static volatile AirPlayPlayerState current;

    private static final Map<Long, AirPlayPlayerState> sessions = new HashMap<>();
    private static final Map<String, String> extraHeaders = new HashMap<>();
    private static volatile Listener listener;

    private ActivePlayerHolder() {
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    /** Opens a session of that kind and makes it the active one; the previous one ends. */
    public static AirPlayPlayerState open(long sessionId, String appId, int kind) {
        AirPlayPlayerState s = new AirPlayPlayerState(sessionId, appId, kind);
        AirPlayPlayerState previous;
        synchronized (sessions) {
            previous = current;
            sessions.put(sessionId, s);
            current = s;
        }
        if (previous != null && previous.sessionId != sessionId) {
            end(previous.sessionId, "");
        }
        return s;
    }

    public static AirPlayPlayerState get(long sessionId) {
        synchronized (sessions) {
            return sessions.get(sessionId);
        }
    }

    /**
     * Makes sessionId the active session and ends the one active before. setActive(0, "") ends the
     * active session and leaves none.
     */
    public static void setActive(long sessionId, String appId) {
        AirPlayPlayerState previous;
        synchronized (sessions) {
            previous = current;
            current = sessions.get(sessionId);
        }
        if (previous != null && previous.sessionId != sessionId) {
            end(previous.sessionId, "");
        }
    }

    /** CastDMRActivity's player state: 0 none, 1 playing, 2 buffering, 3 paused, with the idle reason. */
    public static void onStateChanged(long sessionId, int state, String reason) {
        AirPlayPlayerState s = get(sessionId);
        if (s == null) {
            return;
        }
        s.setPlayerState(state, reason);
        Listener l = listener;
        if (l != null) {
            l.onSessionChanged(s);
        }
    }

    /** The screen of the session was closed on this device: the session ends with that reason. */
    public static void notifySession(long sessionId, String reason) {
        end(sessionId, reason);
    }

    /** The screen of the session is gone: the session ends. */
    public static void release(long sessionId) {
        end(sessionId, "");
    }

    /** The session's screen could not be opened: the session ends with an error. */
    public static void reportError(long sessionId, String reason) {
        end(sessionId, reason == null || reason.isEmpty() ? "ERROR" : reason);
    }

    /** The mirror screen's surface, which the session's decoder renders into. */
    public static void setSurface(long sessionId, Surface surface) {
        AirPlayPlayerState s = get(sessionId);
        if (s != null) {
            s.setSurface(surface);
            Listener l = listener;
            if (l != null) {
                l.onSessionChanged(s);
            }
        }
    }

    /** The frame rate of the active mirror session, or null when none runs. */
    public static String getFpsInfo(boolean video, boolean audio) {
        AirPlayPlayerState s = current;
        if (s == null || s.kind != AirPlayPlayerState.KIND_MIRROR || !video) {
            return null;
        }
        return "video: " + s.getFps() + " fps";
    }

    /** Headers sent with the web receiver app's page load (set by the channel at LAUNCH). */
    public static Map<String, String> getExtraHeaders() {
        synchronized (extraHeaders) {
            return new HashMap<>(extraHeaders);
        }
    }

    public static void setExtraHeaders(Map<String, String> headers) {
        synchronized (extraHeaders) {
            extraHeaders.clear();
            if (headers != null) {
                extraHeaders.putAll(headers);
            }
        }
    }

    /**
     * Injected into a web receiver app when it fetches the receiver framework: tells the page which
     * session it serves (window.airReceiverSession) and fires "airreceiversession".
     */
    public static String getCastScript() {
        AirPlayPlayerState s = current;
        JSONObject info = new JSONObject();
        try {
            info.put("sessionId", s != null ? Long.toHexString(s.sessionId) : "");
            info.put("appId", s != null ? s.appId : "");
        } catch (Exception e) {
            // JSONObject.put fails only for non-finite numbers
        }
        return "(function(){window.airReceiverSession=" + info + ";"
                + "window.dispatchEvent(new Event('airreceiversession'));})();";
    }

    /** Injected into the YouTube Cast app: the last DIAL launch parameters (window.airReceiverDial). */
    public static String getDialScript() {
        return "(function(){window.airReceiverDial=" + dialParams() + ";"
                + "window.dispatchEvent(new Event('airreceiverdial'));})();";
    }

    /** Injected into the YouTube TV page opened by DIAL: the same launch parameters. */
    public static String getInjectionScript() {
        return "(function(){window.airReceiverDial=" + dialParams() + ";})();";
    }

    private static String dialParams() {
        String[] params = new String[2];
        DialServer.queryLaunchParams("YouTube", params);
        JSONObject o = new JSONObject();
        try {
            o.put("payload", params[0] != null ? params[0] : "");
            o.put("additionalDataUrl", params[1] != null ? params[1] : "");
        } catch (Exception e) {
            // JSONObject.put fails only for non-finite numbers
        }
        return o.toString();
    }

    // ---- Cast messages (the channel hands each sender message here and sends back the answer) ----

    public static final String NS_RECEIVER = "urn:x-cast:com.google.cast.receiver";
    public static final String NS_MEDIA = "urn:x-cast:com.google.cast.media";
    /** Mirror session start / size / frame / end, as the stand-in channel carries them. */
    public static final String NS_MIRROR = "urn:x-cast:com.velderex.cast.mirror";
    public static final String DEFAULT_MEDIA_RECEIVER = "CC1AD845";
    private static final String[] MIRROR_APPS = {"0F5096E8", "674A0243", "85CDB22F"};

    private static final Map<String, String> appUrls = new HashMap<>();
    private static final AtomicLong nextSessionId = new AtomicLong(System.nanoTime() & 0xffffffffL);
    private static float receiverVolume = 1.0f;
    private static boolean receiverMuted;

    /** The receiver page of a web receiver app id (the registry the channel fills). */
    public static void registerApp(String appId, String url) {
        synchronized (appUrls) {
            appUrls.put(appId, url);
        }
    }

    private static boolean isMirrorApp(String appId) {
        for (String id : MIRROR_APPS) {
            if (id.equals(appId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does what a sender message asks and returns the answer (a RECEIVER_STATUS, MEDIA_STATUS or
     * error message), or null when there is none. Called on the channel's thread, never the main one.
     */
    public static JSONObject handleMessage(String namespace, JSONObject msg) throws JSONException {
        String type = msg.optString("type");
        int requestId = msg.optInt("requestId", 0);
        JSONObject reply;
        if (NS_RECEIVER.equals(namespace)) {
            reply = handleReceiver(type, msg);
        } else if (NS_MEDIA.equals(namespace)) {
            reply = handleMedia(type, msg);
        } else if (NS_MIRROR.equals(namespace)) {
            reply = handleMirror(type, msg);
        } else {
            reply = error("INVALID_REQUEST", "unknown namespace");
        }
        if (reply != null) {
            reply.put("requestId", requestId);
        }
        return reply;
    }

    private static JSONObject handleReceiver(String type, JSONObject msg) throws JSONException {
        switch (type) {
            case "LAUNCH": {
                String appId = msg.optString("appId");
                long sessionId = nextSessionId.incrementAndGet();
                if (isMirrorApp(appId)) {
                    open(sessionId, appId, AirPlayPlayerState.KIND_MIRROR);
                    CastMirrorActivity.launch(sessionId);
                } else if (DEFAULT_MEDIA_RECEIVER.equals(appId)) {
                    open(sessionId, appId, AirPlayPlayerState.KIND_MEDIA);
                } else {
                    String url;
                    synchronized (appUrls) {
                        url = appUrls.get(appId);
                    }
                    if (url == null) {
                        return error("LAUNCH_ERROR", "NOT_FOUND");
                    }
                    Map<String, String> headers = new HashMap<>();
                    String language = msg.optString("language", "");
                    if (!language.isEmpty()) {
                        headers.put("Accept-Language", language);
                    }
                    setExtraHeaders(headers);
                    open(sessionId, appId, AirPlayPlayerState.KIND_WEB);
                    CastMediaShellActivity.launch(sessionId, appId, url);
                }
                return receiverStatus();
            }
            case "STOP": {
                AirPlayPlayerState s = current;
                String id = msg.optString("sessionId", "");
                if (s != null && (id.isEmpty() || id.equals(Long.toHexString(s.sessionId)))) {
                    end(s.sessionId, "");
                }
                return receiverStatus();
            }
            case "SET_VOLUME": {
                JSONObject v = msg.optJSONObject("volume");
                if (v == null) {
                    return error("INVALID_REQUEST", "volume");
                }
                if (v.has("level")) {
                    receiverVolume = (float) v.getDouble("level");
                    CastDMRActivity.dispatchVolume(receiverVolume);
                }
                if (v.has("muted")) {
                    receiverMuted = v.getBoolean("muted");
                    CastDMRActivity.dispatchMute(receiverMuted);
                }
                return receiverStatus();
            }
            case "GET_STATUS":
                return receiverStatus();
            default:
                return error("INVALID_REQUEST", type);
        }
    }

    private static JSONObject handleMedia(String type, JSONObject msg) throws JSONException {
        AirPlayPlayerState s = current;
        if (s == null || s.kind != AirPlayPlayerState.KIND_MEDIA) {
            return error("INVALID_PLAYER_STATE", "no media session");
        }
        switch (type) {
            case "LOAD": {
                JSONObject media = msg.optJSONObject("media");
                if (media == null) {
                    return error("LOAD_FAILED", "media");
                }
                // A media object without contentId/contentType is dropped by dispatchLoad.
                CastDMRActivity.dispatchLoad(s.sessionId, media.toString(), msg.optBoolean("autoplay", true),
                        msg.optDouble("currentTime", 0));
                break;
            }
            case "PLAY":
                CastDMRActivity.dispatchPlay();
                break;
            case "PAUSE":
                CastDMRActivity.dispatchPause();
                break;
            case "STOP":
                CastDMRActivity.dispatchStop();
                break;
            case "SEEK":
                if (msg.has("currentTime")) {
                    CastDMRActivity.dispatchSeek(msg.getDouble("currentTime"));
                }
                break;
            case "GET_STATUS":
                break;
            default:
                return error("INVALID_REQUEST", type);
        }
        return mediaStatus(s);
    }

    private static JSONObject handleMirror(String type, JSONObject msg) throws JSONException {
        AirPlayPlayerState s = current;
        switch (type) {
            case "START":
                return handleReceiver("LAUNCH", new JSONObject().put("appId", MIRROR_APPS[0]));
            case "SIZE":
                if (s == null || s.kind != AirPlayPlayerState.KIND_MIRROR) {
                    return error("INVALID_PLAYER_STATE", "no mirror session");
                }
                CastMirrorActivity.updateVideoSize(s.sessionId, msg.getInt("width"), msg.getInt("height"),
                        msg.optInt("rotation", 0));
                return null;
            case "FRAME":
                if (s != null && s.kind == AirPlayPlayerState.KIND_MIRROR) {
                    s.onFrame(System.currentTimeMillis());
                }
                return null;
            case "STOP":
                if (s != null && s.kind == AirPlayPlayerState.KIND_MIRROR) {
                    end(s.sessionId, "");
                }
                return receiverStatus();
            default:
                return error("INVALID_REQUEST", type);
        }
    }

    private static JSONObject error(String type, String reason) throws JSONException {
        return new JSONObject().put("type", type).put("reason", reason);
    }

    public static JSONObject receiverStatus() throws JSONException {
        JSONObject status = new JSONObject();
        JSONArray apps = new JSONArray();
        AirPlayPlayerState s = current;
        if (s != null) {
            apps.put(new JSONObject().put("appId", s.appId).put("sessionId", Long.toHexString(s.sessionId))
                    .put("transportId", Long.toHexString(s.sessionId)).put("isIdleScreen", false));
        }
        status.put("applications", apps);
        status.put("volume", new JSONObject().put("level", receiverVolume).put("muted", receiverMuted));
        return new JSONObject().put("type", "RECEIVER_STATUS").put("status", status);
    }

    public static JSONObject mediaStatus(AirPlayPlayerState s) throws JSONException {
        String[] states = {"IDLE", "PLAYING", "BUFFERING", "PAUSED"};
        int state = s.getPlayerState();
        JSONObject st = new JSONObject();
        st.put("mediaSessionId", 1);
        st.put("playerState", state >= 0 && state < states.length ? states[state] : "IDLE");
        if (state == AirPlayPlayerState.STATE_NONE && !s.getIdleReason().isEmpty()) {
            st.put("idleReason", s.getIdleReason());
        }
        st.put("currentTime", CastDMRActivity.getPositionSeconds());
        st.put("media", new JSONObject().put("duration", CastDMRActivity.getDurationSeconds()));
        st.put("volume", new JSONObject().put("level", receiverVolume).put("muted", receiverMuted));
        return new JSONObject().put("type", "MEDIA_STATUS").put("status", new JSONArray().put(st));
    }

    /** Ends a session: closes its screen, drops it and tells the listener. Ending twice is a no-op. */
    private static void end(long sessionId, String reason) {
        AirPlayPlayerState s;
        synchronized (sessions) {
            s = sessions.remove(sessionId);
            if (s == null) {
                return;
            }
            if (current == s) {
                current = null;
            }
        }
        s.setActive(false);
        if (s.kind == AirPlayPlayerState.KIND_MEDIA) {
            CastDMRActivity.dispatchStop();
        } else if (s.kind == AirPlayPlayerState.KIND_WEB) {
            CastMediaShellActivity.stop(sessionId, s.appId);
        } else {
            CastMirrorActivity.stopSession(sessionId);
        }
        Listener l = listener;
        if (l != null) {
            l.onSessionEnded(s, reason == null ? "" : reason);
        }
    }
}
