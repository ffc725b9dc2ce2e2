package airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import com.velderex.receiver.app.AirPlayImageActivity;
import com.velderex.receiver.app.AirPlayInvokeHandler;
import com.velderex.receiver.app.AirPlayPasscodeUIActivity;
import com.velderex.receiver.app.AirPlayVideoActivity;
import com.velderex.receiver.app.ExoPlayerActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.launch.StartApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.core.AppSettings;

/** The AirPlay control channel on 127.0.0.1:7000, from a sender's request to the screen and back. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayServerTest {
    /**
     * Requests run off the test thread, so the test thread stays free to run pump while a request
     * waits for its reply.
     */
    static final ExecutorService sender = Executors.newCachedThreadPool();
    /**
     * Static, and cleared in setUp, so a lookup only sees screens opened in the current test.
     */
    static final List<Activity> screens = new ArrayList<>();
    AppSettings prefs;

    @Before
    public void setUp() {
        StartApp.useLoopbackAddresses();
        screens.clear();
        prefs = VeldeRexAppImpl.getInstance().getPrefs();
        // Every media source reports a 60000 ms duration, which the scrub replies below expect as
        // 60 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        MirrorSession.stopAirPlay();
        MirrorSession.stopAirTunes();
        pump(null);
    }

    void startAirPlay() {
        awaitFreePort(AirPlayServer.PORT);
        MirrorSession.startAirPlay(new AirPlayInvokeHandler(RuntimeEnvironment.getApplication()), null);
    }

    /** Other programs on this machine may hold the port a while. */
    static void awaitFreePort(int port) {
        // Polls every 500 ms for up to 180 s; a timeout or an interrupt returns without error and
        // leaves the port as it is.
        for (long end = System.currentTimeMillis() + 180000; System.currentTimeMillis() < end; ) {
            try (java.net.ServerSocket probe = new java.net.ServerSocket()) {
                // Address reuse keeps a closed socket still in TIME_WAIT from counting as busy.
                probe.setReuseAddress(true);
                probe.bind(new java.net.InetSocketAddress(port));
                return;
            } catch (java.io.IOException busy) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Plays the system's part until the sender's call is done: runs the main looper, creates started screens. */
    static <T> T pump(Future<T> call) {
        // Stops waiting after 25 s. With a null call the loop makes a single pass, and call.get()
        // after the deadline still blocks until the call ends.
        long end = System.currentTimeMillis() + 25000;
        try {
            do {
                Intent intent;
                while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    // setup() takes each started intent through create, start and resume, so the
                    // server's screens exist and can be inspected.
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    screens.add(Robolectric.buildActivity(type, intent).setup().get());
                }
                shadowOf(Looper.getMainLooper()).idle();
                if (call == null || call.isDone()) {
                    break;
                }
                Thread.sleep(5);
            } while (System.currentTimeMillis() < end);
            return call != null ? call.get() : null;
        } catch (Exception e) {
            // Any failure, including one thrown inside the sender call, fails the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T screen(Class<T> type) {
        // Searches newest first, so after a replacement the fresh screen is returned rather than
        // the one being finished.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (type.isInstance(screens.get(i))) {
                return type.cast(screens.get(i));
            }
        }
        fail("no " + type.getSimpleName() + " opened");
        return null;
    }

    /** One request on its own connection to the port; the reply as "status\n\nbody" (headers kept in the middle). */
    static String exchange(int port, String head, byte[] body) {
        return pump(sender.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    OutputStream out = socket.getOutputStream();
                    // head must already end its last header with "\r\n". The Content-Length line
                    // and the blank line close the request head; a 4-byte body adds
                    // "Content-Length: 4".
                    out.write((head + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(body);
                    return readReply(socket.getInputStream());
                }
            }
        }));
    }

    static String readReply(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time, so nothing past the blank line is consumed. The body is then
        // read by its Content-Length, and is empty when that header is absent.
        for (int c; !head.toString("UTF-8").endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
            head.write(c);
        }
        Matcher m = Pattern.compile("Content-Length: (\\d+)").matcher(head.toString("UTF-8"));
        byte[] body = in.readNBytes(m.find() ? Integer.parseInt(m.group(1)) : 0);
        return head.toString("UTF-8") + new String(body, StandardCharsets.UTF_8);
    }

    static String http(String method, String path, String extraHeaders, String body) {
        // Every request carries session id t1, so all calls in a test belong to one session; the
        // pairing check below relies on this.
        return exchange(AirPlayServer.PORT, method + " " + path + " HTTP/1.1\r\nX-Apple-Session-ID: t1\r\n" + extraHeaders,
                body.getBytes(StandardCharsets.UTF_8));
    }

    static String play(String url, String position) {
        return http("POST", "/play", "", "Content-Location: " + url + "\nStart-Position: " + position + "\n");
    }

    @Test
    public void playOpensThePlayerWhichAnswersScrubRateAndStop() {
        prefs.setTextureViewEnabled(true);
        startAirPlay();
        // Start-Position 0.25 is a fraction of the duration, which is 15 s of the 60 s media.
        assertTrue(play("http://127.0.0.1:1/movie.mp4", "0.25").startsWith("HTTP/1.1 200"));
        AirPlayVideoActivity player = screen(AirPlayVideoActivity.class);
        // the window's surface arrives: the player opens the URL, prepares, seeks to 0.25 of 60 s and plays
        TextureView view = (TextureView) ((android.view.ViewGroup) player.findViewById(com.velderex.receiver.lite.R.id.surface_view)).getChildAt(0);
        // Robolectric draws no window, so the texture callback is called by hand with a 640x360
        // size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The pattern allows 15 or 16 s because a second of looper time ran after the seek; the
        // same slack allows 30 or 31 below.
        assertTrue(body(http("GET", "/scrub", "", "")).matches("duration: 60.000000\r\nposition: 1[56].000000\r\n"));
        assertTrue(body(http("GET", "/playback-info", "", "")).contains("<key>rate</key>\n<real>1.0</real>"));

        http("POST", "/scrub?position=30", "", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(body(http("GET", "/scrub", "", "")).matches("duration: 60.000000\r\nposition: 3[01].000000\r\n"));
        http("POST", "/rate?value=0", "", "");
        assertTrue(body(http("GET", "/playback-info", "", "")).contains("<key>rate</key>\n<real>0.0</real>"));
        http("POST", "/volume?volume=0.5", "", "");
        http("POST", "/stop", "", "");
        // readyToPlay turns false as soon as stop is handled. The test then runs 8 s of looper
        // time before it expects the player to be finishing.
        assertTrue(body(http("GET", "/playback-info", "", "")).contains("<key>readyToPlay</key>\n<false/>"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(player.isFinishing());
    }

    static String body(String reply) {
        return reply.substring(reply.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void streamsGoToExoPlayerUnlessAnotherPlayerIsChosenAndASecondPlayReplaces() {
        startAirPlay();
        // With the default setting an HLS playlist opens ExoPlayerActivity. The mp4 play finishes
        // it and opens AirPlayVideoActivity. After setPlayerType(1) the playlist opens a new
        // AirPlayVideoActivity, and the first one finishes.
        play("http://127.0.0.1:1/live/index.m3u8", "0");
        ExoPlayerActivity exo = screen(ExoPlayerActivity.class);
        play("http://127.0.0.1:1/movie.mp4", "0");
        assertTrue(exo.isFinishing());
        AirPlayVideoActivity first = screen(AirPlayVideoActivity.class);
        prefs.setPlayerType(1);
        play("http://127.0.0.1:1/live/index.m3u8", "0");
        assertTrue(first.isFinishing());
        assertFalse(screen(AirPlayVideoActivity.class).isFinishing());
    }

    @Test
    public void photoIsSavedShownAndClosedWithTheSession() {
        startAirPlay();
        // Four bytes are enough, because the test checks only that a single file of that length
        // lands in the cache's airplay folder and that it is removed when the session stops.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9};
        String reply = exchange(AirPlayServer.PORT, "PUT /photo HTTP/1.1\r\nX-Apple-Session-ID: p1\r\n", jpeg);
        assertTrue(reply.startsWith("HTTP/1.1 200"));
        AirPlayImageActivity image = screen(AirPlayImageActivity.class);
        File[] saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "airplay").listFiles();
        assertEquals(1, saved.length);
        assertEquals(4, saved[0].length());
        MirrorSession.stopAirPlay();
        pump(null);
        assertTrue(image.isFinishing());
        assertFalse(saved[0].exists());
    }

    @Test
    public void requestsAreCheckedAndTheClosedPortRefuses() throws Exception {
        startAirPlay();
        assertTrue(http("POST", "/play", "", "Start-Position: 0\n").startsWith("HTTP/1.1 400"));
        assertTrue(http("POST", "/rate?value=fast", "", "").startsWith("HTTP/1.1 400"));
        assertTrue(http("GET", "/nothing", "", "").startsWith("HTTP/1.1 404"));
        assertTrue(body(http("GET", "/server-info", "", "")).contains("<key>features</key>"));
        // a binary plist play body (what iOS sends)
        AirPlayServer.Request request = new AirPlayServer.Request();
        request.body = java.util.Base64.getDecoder().decode(
                "YnBsaXN0MDDSAQIDBF8QEENvbnRlbnQtTG9jYXRpb25eU3RhcnQtUG9zaXRpb25eaHR0cDovL2gvYS5tcDQjP+AAAAAAAAAIDSAvPgAAAAAAAAEB"
                + "AAAAAAAAAAUAAAAAAAAAAAAAAAAAAABH");
        assertEquals("http://h/a.mp4", AirPlayServer.parsePlayBody(request).get("Content-Location"));
        assertEquals("0.5", AirPlayServer.parsePlayBody(request).get("Start-Position"));
        MirrorSession.stopAirPlay();
        try {
            // After stopAirPlay the listening socket must be closed, so connecting has to fail
            // with ConnectException.
            new Socket("127.0.0.1", AirPlayServer.PORT).close();
            fail("port 7000 still open");
        } catch (ConnectException expected) {
            // closed
        }
    }

    @Test
    public void aSenderConnectingPerRequestKeepsItsPlayerPastTheWait() throws Exception {
        startAirPlay();
        assertTrue(play("http://127.0.0.1:1/movie.mp4", "0").startsWith("HTTP/1.1 200"));
        AirPlayVideoActivity player = screen(AirPlayVideoActivity.class);
        Thread.sleep(AirPlayServer.SESSION_LINGER_MS / 2);
        assertTrue(http("GET", "/playback-info", "", "").startsWith("HTTP/1.1 200"));
        // The second sleep ends more than SESSION_LINGER_MS after the play but only about half of
        // it after the last request. The player must still be open, so the request in between has
        // to count as activity.
        Thread.sleep(AirPlayServer.SESSION_LINGER_MS / 2 + 1000);
        pump(null);
        assertFalse(player.isFinishing());
    }

    /**
     * Builds an HTTP digest Authorization header without qop. HA1 is the MD5 of user, realm and
     * secret joined by colons, and response is the MD5 of HA1, the nonce and the MD5 of method and
     * uri.
     */
    static String digest(String method, String uri, String nonce, String secret) {
        String ha1 = AirPlayServer.md5("AirPlay:AirPlay:" + secret);
        String response = AirPlayServer.md5(ha1 + ":" + nonce + ":" + AirPlayServer.md5(method + ":" + uri));
        return "Authorization: Digest username=\"AirPlay\", realm=\"AirPlay\", nonce=\"" + nonce + "\", uri=\"" + uri
                + "\", response=\"" + response + "\"\r\n";
    }

    static String nonce(String reply) {
        // Takes the nonce from the challenge in the 401 reply; if none is found, the whole reply
        // becomes the assertion message.
        Matcher m = Pattern.compile("nonce=\"([0-9a-f]+)\"").matcher(reply);
        assertTrue(reply, m.find());
        return m.group(1);
    }

    @Test
    public void passcodeModeShowsTheCodeAndRefusesRequestsWithoutIt() {
        // Mode 1 shows a passcode on screen; mode 2 below takes the password from settings.
        prefs.setAirPlaySecurityMode(1);
        startAirPlay();
        String refused = http("POST", "/play", "", "Content-Location: http://127.0.0.1:1/a.mp4\n");
        assertTrue(refused.startsWith("HTTP/1.1 401"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pump(null);
        AirPlayPasscodeUIActivity pin = screen(AirPlayPasscodeUIActivity.class);
        String code = pin.getIntent().getStringExtra("airplay_passcode");
        assertTrue(code.matches("\\d{4}"));
        // A code that always differs from the right one, for example "0041" gives "0042" and
        // "9999" wraps to "0000".
        String wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        assertTrue(http("GET", "/playback-info", digest("GET", "/playback-info", nonce(refused), wrong), "").startsWith("HTTP/1.1 401"));
        assertTrue(http("GET", "/playback-info", digest("GET", "/playback-info", nonce(refused), code), "").startsWith("HTTP/1.1 200"));
        assertTrue(pin.isFinishing());
        // paired now
        assertTrue(http("GET", "/scrub", "", "").startsWith("HTTP/1.1 200"));
    }

    @Test
    public void passwordModeTakesTheSettingsPassword() {
        prefs.setAirPlaySecurityMode(2);
        prefs.setAirPlayPassword("secret");
        startAirPlay();
        // Without an Authorization header the request is refused, and the reply carries the nonce
        // that the digests below must use.
        String refused = http("GET", "/scrub", "", "");
        assertTrue(refused.startsWith("HTTP/1.1 401"));
        assertTrue(http("GET", "/scrub", digest("GET", "/scrub", nonce(refused), "guess"), "").startsWith("HTTP/1.1 401"));
        assertTrue(http("GET", "/scrub", digest("GET", "/scrub", nonce(refused), "secret"), "").startsWith("HTTP/1.1 200"));
    }
}
