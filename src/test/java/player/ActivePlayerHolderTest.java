/*
 * Tests the Cast receiver end to end under Robolectric. Each test gets its own CastSender
 * connected over loopback, launches the default media receiver to get a session id, then sends
 * receiver and media namespace messages and reads the player status from their replies. The
 * helpers wrap the sender so most assertions look at the first media status entry of a reply.
 * Playback time is driven by idling the shadow main looper. The image test instead polls in real
 * time against a small local HTTP server that tearDown stops.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static player.CastSender.msg;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.velderex.receiver.app.CastDMRActivity;
import com.velderex.receiver.lite.R;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** A sender on 127.0.0.1 drives the Cast default media receiver through the loopback channel. */
@RunWith(RobolectricTestRunner.class)
public class ActivePlayerHolderTest {
    static final String RCV = ActivePlayerHolder.NS_RECEIVER;
    static final String MEDIA = ActivePlayerHolder.NS_MEDIA;
    private static final String SONG = "http://127.0.0.1:9/song.mp3";

    private CastSender sender;
    private HttpServer http;

    @Before
    public void setUp() throws Exception {
        // the first screen built in a JVM loads many classes, longer than the app waits for a screen
        Robolectric.buildActivity(CastDMRActivity.class).setup().pause().stop().destroy();
        // A new sender starts a fresh channel for every test, so requestIds and sessions never
        // carry over between tests.
        sender = new CastSender();
    }

    @After
    public void tearDown() throws Exception {
        sender.close();
        // Only the image test creates the server, so the other tests leave this null.
        if (http != null) {
            http.stop(0);
        }
    }

    @Test
    public void audioLoadStartsAtTheSentTimeAndFollowsPlayPauseStop() throws Exception {
        // The shadow player reports a duration of 200000 ms for this source, which the status
        // later shows as 200 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(200000, 0));
        long session = launchDefaultReceiver();
        // The LOAD names a start time of 120 seconds with autoplay on, and it must open the Cast
        // screen for the session just launched.
        call(MEDIA, msg("LOAD").put("media", media(SONG, "audio/mpeg")).put("autoplay", true).put("currentTime", 120));
        assertEquals(CastDMRActivity.class.getName(), sender.started.get(0).getComponent().getClassName());
        assertEquals(session, sender.started.get(0).getLongExtra("session_id", 0));
        // prepared: the start position is applied in milliseconds and autoplay starts it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A start at 120 s plus one idled second of playback gives the 121 expected below.
        JSONObject st = status();
        assertEquals("PLAYING", st.getString("playerState"));
        assertEquals(121, st.getInt("currentTime"));
        assertEquals(200, st.getJSONObject("media").getInt("duration"));
        // autoplay asks for audio focus, as a play does
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

        assertEquals("PAUSED", status(call(MEDIA, msg("PAUSE"))).getString("playerState"));
        assertEquals("PLAYING", status(call(MEDIA, msg("PLAY"))).getString("playerState"));
        // Seeking to 30 s and idling one second leaves the position at 30 or 31, depending on how
        // the second is rounded.
        call(MEDIA, msg("SEEK").put("currentTime", 30));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int t = status().getInt("currentTime");
        assertTrue("currentTime " + t, t >= 30 && t <= 31);
        assertEquals("IDLE", status(call(MEDIA, msg("STOP"))).getString("playerState"));

        // a new session reuses the closing screen: its states now belong to the new session
        launchDefaultReceiver();
        // Still one started intent after this LOAD shows that no second screen was opened.
        call(MEDIA, msg("LOAD").put("media", media(SONG, "audio/mpeg")));
        assertEquals(1, sender.started.size());
        assertEquals("PLAYING", status().getString("playerState"));
        // a picture sent next stops the sound
        Activity screen = (Activity) sender.screens.get(0).get();
        assertTrue(((AudioPlayer) ReflectionHelpers.getField(screen, "audioPlayer")).isPlaying());
        call(MEDIA, msg("LOAD").put("media", media("http://127.0.0.1:9/a.png", "image/png")));
        assertFalse(((AudioPlayer) ReflectionHelpers.getField(screen, "audioPlayer")).isPlaying());
    }

    @Test
    public void videoLoadOpensTheVideoScreenAndALoadWithoutTypeChangesNothing() throws Exception {
        launchDefaultReceiver();
        // With autoplay off the video stays in BUFFERING instead of moving to PLAYING.
        JSONObject load = msg("LOAD").put("media", media("http://127.0.0.1:9/clip.mp4", "video/mp4"))
                .put("autoplay", false);
        assertEquals("BUFFERING", status(call(MEDIA, load)).getString("playerState"));
        Activity screen = (Activity) sender.screens.get(0).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.video_root).getVisibility());

        // This LOAD carries no contentType. The state, the started screens and the visible root
        // must all stay as the video left them.
        JSONObject untyped = msg("LOAD").put("media", new JSONObject().put("contentId", "http://127.0.0.1:9/a.png"));
        assertEquals("BUFFERING", status(call(MEDIA, untyped)).getString("playerState"));
        assertEquals(1, sender.started.size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.video_root).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.image_root).getVisibility());
    }

    @Test
    public void imageLoadLeavesBuffering() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back below to build the URL.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/pic.png", ex -> {
            byte[] png = png();
            ex.getResponseHeaders().add("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        http.start();
        launchDefaultReceiver();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/pic.png";
        call(MEDIA, msg("LOAD").put("media", media(url, "image/png")));
        // status() goes through sender.call, which pumps the looper. Polling every 20 ms for up to
        // 10 seconds lets the image load finish and report PLAYING.
        String state = "";
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !"PLAYING".equals(state); Thread.sleep(20)) {
            state = status().getString("playerState");
        }
        assertEquals("PLAYING", state);
    }

    @Test
    public void messagesWithoutTheirSessionOrFieldsAreRefused() throws Exception {
        // No session has been launched yet, so a media request is refused with
        // INVALID_PLAYER_STATE.
        assertEquals("INVALID_PLAYER_STATE", call(MEDIA, msg("GET_STATUS")).getString("type"));
        assertEquals("LAUNCH_ERROR", call(RCV, msg("LAUNCH").put("appId", "00000000")).getString("type"));
        // SET_VOLUME without a volume object is refused, as is any message on an unknown
        // namespace.
        assertEquals("INVALID_REQUEST", call(RCV, msg("SET_VOLUME")).getString("type"));
        assertEquals("INVALID_REQUEST", call("urn:x-cast:other", msg("GET_STATUS")).getString("type"));

        long session = launchDefaultReceiver();
        // The sessionId is sent as hex like the one the launch returned. Adding one targets a
        // session that does not exist, so the application list still holds one entry.
        JSONObject other = call(RCV, msg("STOP").put("sessionId", Long.toHexString(session + 1)));
        assertEquals(1, other.getJSONObject("status").getJSONArray("applications").length());
        JSONObject vol = call(RCV, msg("SET_VOLUME").put("volume", new JSONObject().put("level", 0.25)));
        assertEquals(0.25, vol.getJSONObject("status").getJSONObject("volume").getDouble("level"), 1e-6);

        // AirPlay mirroring ends the active Cast session
        ActivePlayerHolder.setActive(0L, "");
        assertNull(ActivePlayerHolder.current);
        // After setActive the old session id no longer resolves, and the receiver status lists no
        // applications.
        assertFalse(ActivePlayerHolder.get(session) != null);
        assertEquals(0, call(RCV, msg("GET_STATUS")).getJSONObject("status").getJSONArray("applications").length());
    }

    private long launchDefaultReceiver() throws Exception {
        // sender.launch parses the hex sessionId of the first application in the reply.
        return sender.launch(ActivePlayerHolder.DEFAULT_MEDIA_RECEIVER);
    }

    private JSONObject status() throws Exception {
        return status(call(MEDIA, msg("GET_STATUS")));
    }

    static JSONObject status(JSONObject mediaStatus) throws Exception {
        // Reads the first entry of the media status array. It is static so it can unwrap replies
        // that come straight from call.
        return mediaStatus.getJSONArray("status").getJSONObject(0);
    }

    private static JSONObject media(String url, String type) throws Exception {
        return new JSONObject().put("contentId", url).put("contentType", type);
    }

    private JSONObject call(String namespace, JSONObject data) throws Exception {
        return sender.call(namespace, data);
    }

    private static byte[] png() throws java.io.IOException {
        // Builds a 4 by 4 bitmap and compresses it to PNG, so the server sends real image bytes
        // with the image/png type.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
