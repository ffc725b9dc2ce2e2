package airplay;

import static airplay.AirPlayServerTest.awaitFreePort;
import static airplay.AirPlayServerTest.pump;
import static airplay.AirPlayServerTest.screen;
import static airplay.AirPlayServerTest.sender;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.receiver.app.AirPlayInvokeHandler;
import com.velderex.receiver.app.AirTunesActivity;
import com.velderex.receiver.lite.R;
import com.velderex.receiver.launch.StartApp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The AirTunes RTSP exchange on 127.0.0.1:5000, from the sender to AirTunesActivity and back. */
@RunWith(RobolectricTestRunner.class)
public class RaopServerTest {
    Socket rtsp;
    /**
     * This starts at 0 in each new test instance and is incremented before use, so the first
     * request carries CSeq 1.
     */
    int cseq;

    @Before
    public void setUp() throws Exception {
        StartApp.useLoopbackAddresses();
        AirPlayServerTest.screens.clear();
        awaitFreePort(RaopServer.PORT);
        awaitFreePort(MirrorServer.PORT);
        MirrorSession.startAirTunes(new AirPlayInvokeHandler(RuntimeEnvironment.getApplication()), null);
        rtsp = new Socket("127.0.0.1", RaopServer.PORT);
    }

    @After
    public void tearDown() throws Exception {
        rtsp.close();
        MirrorSession.stopAirTunes();
        pump(null);
    }

    static byte[] dmap(String tag, byte[] value) {
        // Builds one DMAP item: the four ASCII tag bytes, then the value length as a big-endian
        // int (ByteBuffer's default order), then the value. For example, dmap("minm", "Title"
        // bytes) is 4 + 4 + 5 = 13 bytes.
        return concat(tag.getBytes(StandardCharsets.US_ASCII), java.nio.ByteBuffer.allocate(4).putInt(value.length).array(), value);
    }

    static byte[] track(String title, String artist, String album) {
        // Wraps the three string items in one mlit item whose length covers all of them.
        return dmap("mlit", concat(dmap("minm", title.getBytes(StandardCharsets.UTF_8)),
                dmap("asar", artist.getBytes(StandardCharsets.UTF_8)), dmap("asal", album.getBytes(StandardCharsets.UTF_8))));
    }

    String request(String method, String headers, byte[] body) throws Exception {
        // The Active-Remote value sent here is the one the play/pause check later expects to find
        // in the command that reaches the remote-control port.
        String head = method + " rtsp://127.0.0.1/1 RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\nDACP-ID: 14413BE4996FEA4D\r\n"
                + "Active-Remote: 1986535575\r\n" + headers + "Content-Length: " + body.length + "\r\n\r\n";
        OutputStream out = rtsp.getOutputStream();
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        return pump(sender.submit(() -> AirPlayServerTest.readReply(rtsp.getInputStream())));
    }

    String request(String method, String headers, String body) throws Exception {
        return request(method, headers, body.getBytes(StandardCharsets.UTF_8));
    }

    static String text(AirTunesActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void audioSessionShowsTrackProgressAndArtAndItsKeysReachTheSender() throws Exception {
        ServerSocket remote = new ServerSocket(3689, 5, InetAddress.getByName("127.0.0.1"));
        Future<String> command = sender.submit(() -> {
            try (Socket s = remote.accept()) {
                String got = AirPlayServerTest.readReply(s.getInputStream());
                s.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return got;
            }
        });
        try {
            assertTrue(request("OPTIONS", "", "").contains("SET_PARAMETER"));
            request("ANNOUNCE", "Content-Type: application/sdp\r\n", "v=0\r\nm=audio 0 RTP/AVP 96\r\n"
                    + "a=rtpmap:96 AppleLossless\r\na=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n");
            String setup = request("SETUP", "Transport: RTP/AVP/UDP;unicast;mode=record;control_port=6001;timing_port=6002\r\n", "");
            // The SETUP reply has to name a server_port, because the UDP audio packet below is
            // sent to that port.
            Matcher port = Pattern.compile("server_port=(\\d+)").matcher(setup);
            assertTrue(setup, port.find());
            assertTrue(request("RECORD", "RTP-Info: seq=0;rtptime=0\r\n", "").startsWith("RTSP/1.0 200"));
            // The packet is a 12-byte RTP header followed by 1408 zero bytes. 0x80 sets RTP
            // version 2, and 0x60 is payload type 96, matching the rtpmap line in the ANNOUNCE
            // body.
            byte[] rtp = new byte[12 + 1408];
            rtp[0] = (byte) 0x80;
            rtp[1] = 0x60;
            try (DatagramSocket udp = new DatagramSocket()) {
                udp.send(new DatagramPacket(rtp, rtp.length, InetAddress.getByName("127.0.0.1"), Integer.parseInt(port.group(1))));
            }
            // At 44100 Hz, a total of (13274100 - 44100) / 44100 = 300 s is expected to show as
            // 05:00. The elapsed time of (485100 - 44100) / 44100 = 10 s is matched as 00:1 plus
            // any digit, which leaves room for time passing.
            request("SET_PARAMETER", "Content-Type: text/parameters\r\n", "progress: 44100/485100/13274100\r\n");
            request("SET_PARAMETER", "Content-Type: application/x-dmap-tagged\r\n", track("First", "Artist A", "Album A"));
            AirTunesActivity screen = screen(AirTunesActivity.class);
            assertEquals("First", text(screen, R.id.trackname));
            assertEquals("Artist A", text(screen, R.id.artistname));
            assertEquals("Album A", text(screen, R.id.albumname));
            assertEquals("05:00", text(screen, R.id.totaltime));
            assertTrue(text(screen, R.id.currenttime), text(screen, R.id.currenttime).matches("00:1\\d"));

            byte[] png = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);
            request("SET_PARAMETER", "Content-Type: image/png\r\n", png);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ((android.graphics.drawable.BitmapDrawable) ((ImageView) screen.findViewById(R.id.album)).getDrawable()).getBitmap().getWidth());
            request("SET_PARAMETER", "Content-Type: application/x-dmap-tagged\r\n", track("Second", "Artist B", "Album B"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Second", text(screen, R.id.trackname));

            screen.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            // Waits up to 5 s for the remote-control task to receive the command that the key
            // press triggers.
            String sent = command.get(5, TimeUnit.SECONDS);
            assertTrue(sent, sent.startsWith("GET /ctrl-int/1/playpause HTTP/1.1") && sent.contains("Active-Remote: 1986535575"));

            request("FLUSH", "", "");
            assertTrue(request("TEARDOWN", "", "").startsWith("RTSP/1.0 200"));
            // settle gives the server's thread time and then runs what it posted, after which the
            // screen should be finishing and the duration back at 0.
            MirrorServerTest.settle();
            assertTrue(screen.isFinishing());
            assertEquals(0.0, MirrorSession.getDuration(), 0);
        } finally {
            remote.close();
        }
    }

    @Test
    public void closingTheScreenEndsTheAudioSession() throws Exception {
        // This ANNOUNCE has no Content-Type and only an rtpmap line, and the SETUP below names no
        // control or timing ports.
        request("ANNOUNCE", "", "a=rtpmap:96 L16/44100/2\r\n");
        request("SETUP", "Transport: RTP/AVP/UDP;unicast;mode=record\r\n", "");
        request("SET_PARAMETER", "Content-Type: application/x-dmap-tagged\r\n", track("Song", "", ""));
        screen(AirTunesActivity.class).onBackPressed();
        pump(null);
        // A read of -1 within 5 s means the server closed the RTSP connection once the screen was
        // closed. Without the timeout, a connection left open would block the test.
        rtsp.setSoTimeout(5000);
        assertEquals(-1, rtsp.getInputStream().read());
    }

    @Test
    public void metadataVolumeAndStreamHeadersAreRead() {
        // The mper item carries 8 raw bytes. The size check below expects parseStrings to leave it
        // out, keep only the two text items, and add no entry for the mlit container itself.
        byte[] data = dmap("mlit", concat(dmap("minm", "Title".getBytes()), dmap("mper", new byte[8]), dmap("asar", "Artist".getBytes())));
        Map<String, String> items = Dmap.parseStrings(data);
        assertEquals("Title", items.get("minm"));
        assertEquals("Artist", items.get("asar"));
        assertEquals(2, items.size());
        try {
            // The item declares 9 value bytes but only one follows, so parsing must fail with
            // IllegalArgumentException.
            Dmap.parseStrings(new byte[] {'m', 'i', 'n', 'm', 0, 0, 0, 9, 'x'});
            throw new AssertionError("a cut item was read");
        } catch (IllegalArgumentException expected) {
            // cut short
        }
        // 20 * log10(0.5) is about -6.0206, so that input must give half gain, while -144 gives 0.
        // The last check expects -50 dB to give the same gain as -30 dB.
        assertEquals(1f, RaopServer.dbToGain(0f), 0);
        assertEquals(0f, RaopServer.dbToGain(-144f), 0);
        assertEquals(0.5f, RaopServer.dbToGain(-6.0206f), 0.001f);
        assertEquals(RaopServer.dbToGain(-30f), RaopServer.dbToGain(-50f), 0);

        byte[] header = new byte[MirrorServer.HEADER_SIZE];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Uses the same layout as MirrorServerTest.send: little-endian size at 0, type at 4, and
        // width and height floats at 56 and 60.
        b.putInt(0, 25).putShort(4, (short) MirrorServer.TYPE_CODEC).putFloat(56, 1280f).putFloat(60, 720f);
        MirrorServer.Header parsed = MirrorServer.parseHeader(header);
        assertEquals("25 1 1280x720", parsed.payloadSize + " " + parsed.payloadType + " " + parsed.width + "x" + parsed.height);
        // Only the size turns negative here, and parseHeader must refuse it rather than return a
        // header.
        b.putShort(4, (short) MirrorServer.TYPE_VIDEO).putInt(0, -1);
        try {
            MirrorServer.parseHeader(header);
            throw new AssertionError("a negative size was read");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    static byte[] concat(byte[]... parts) {
        // Appends the parts in the order given, so calling with no parts yields an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }
}
