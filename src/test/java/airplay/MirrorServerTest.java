package airplay;

import static airplay.AirPlayServerTest.awaitFreePort;
import static airplay.AirPlayServerTest.pump;
import static airplay.AirPlayServerTest.screen;
import static airplay.AirPlayServerTest.sender;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.velderex.receiver.app.AirMirrorActivity;
import com.velderex.receiver.app.AirPlayInvokeHandler;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.lite.R;
import com.velderex.receiver.launch.StartApp;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A mirror session on 127.0.0.1:7100: AirMirrorActivity opens, follows the size, records and closes. */
@RunWith(RobolectricTestRunner.class)
public class MirrorServerTest {
    static final byte[] AVCC = {1, 0x42, (byte) 0xc0, 0x1f, (byte) 0xff, (byte) 0xe1, 0, 2, 0x67, 0x42, 1, 0, 2, 0x68, (byte) 0xce};
    static final byte[] FRAME = {0, 0, 0, 2, 0x65, (byte) 0x88};
    Socket stream;

    @Before
    public void setUp() {
        StartApp.useLoopbackAddresses();
        AirPlayServerTest.screens.clear();
        // Waits until both ports are free, so servers left by an earlier test do not stop the new
        // ones from binding.
        awaitFreePort(RaopServer.PORT);
        awaitFreePort(MirrorServer.PORT);
        MirrorSession.startAirTunes(new AirPlayInvokeHandler(RuntimeEnvironment.getApplication()), null);
    }

    @After
    public void tearDown() throws Exception {
        // stream is set only by open, so every test in this class must call open before it ends.
        stream.close();
        MirrorSession.stopAirTunes();
        pump(null);
    }

    void send(int type, byte[] payload, int width, int height) {
        byte[] header = new byte[MirrorServer.HEADER_SIZE];
        // The header is little-endian: payload length at offset 0, packet type as a short at 4,
        // and width and height as floats at 56 and 60. Every other byte stays zero.
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(0, payload.length).putShort(4, (short) type)
                .putFloat(56, width).putFloat(60, height);
        // The write runs on the shared sender executor and its future goes to pump, so the main
        // looper keeps being run while the bytes go out.
        pump(sender.submit(() -> {
            OutputStream out = stream.getOutputStream();
            out.write(header);
            out.write(payload);
            return null;
        }));
    }

    AirMirrorActivity open() throws Exception {
        stream = new Socket("127.0.0.1", MirrorServer.PORT);
        stream.getOutputStream().write("POST /stream HTTP/1.1\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s, running the main looper's posted work each round, until some screen
        // has been recorded.
        while (AirPlayServerTest.screens.isEmpty() && System.currentTimeMillis() < end) {
            pump(null);
            Thread.sleep(10);
        }
        return screen(AirMirrorActivity.class);
    }

    /** The server reads on its own thread: give it a moment, then run what it posted. */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
        pump(null);
    }

    static View measured(AirMirrorActivity screen, int width, int height) {
        // The player is the first child of the root layout. Measuring it with EXACTLY specs makes
        // it choose its size inside a fixed box.
        View player = ((ViewGroup) screen.findViewById(R.id.root)).getChildAt(0);
        player.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return player;
    }

    @Test
    public void mirrorSessionFollowsTheSizeIsRecordedAndItsEndClosesTheScreen() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec");
        VeldeRexAppImpl.getInstance().getPrefs().setRecordEnabled(true);
        VeldeRexAppImpl.getInstance().getPrefs().setRecordPath(dir.getPath());
        AirMirrorActivity screen = open();
        send(MirrorServer.TYPE_CODEC, AVCC, 1280, 720);
        send(MirrorServer.TYPE_VIDEO, FRAME, 0, 0);
        settle();
        // For a 1280x720 stream in a 1000 by 1000 box, the expected height is 1000 * 720 / 1280 =
        // 562.5, checked as 562. The portrait size sent next should give the same number as a
        // width.
        assertEquals(562, measured(screen, 1000, 1000).getMeasuredHeight());
        send(MirrorServer.TYPE_CODEC, AVCC, 720, 1280);
        // An empty heartbeat follows the second codec packet and no video frame is sent, so the
        // width check below shows the new size is applied without a frame.
        send(MirrorServer.TYPE_HEARTBEAT, new byte[0], 0, 0);
        settle();
        assertEquals(562, measured(screen, 1000, 1000).getMeasuredWidth());

        stream.close();
        long end = System.currentTimeMillis() + 5000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            pump(null);
            Thread.sleep(10);
        }
        assertTrue(screen.isFinishing());
        // Settles once more after the screen finishes, so work posted as the session ends has run
        // before the directory is listed.
        settle();
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        byte[] written = Files.readAllBytes(files[0].toPath());
        byte[] expected = {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, (byte) 0xce, 0, 0, 0, 1, 0x65, (byte) 0x88,
                0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, (byte) 0xce};
        // Comparing the printed arrays makes a failure show both byte sequences in full.
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(written));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
        assertEquals(files[0].getPath(), sent.get(sent.size() - 1).getData().getPath());
    }

    @Test
    public void closingTheScreenStopsTheMirrorSession() throws Exception {
        AirMirrorActivity screen = open();
        send(MirrorServer.TYPE_CODEC, AVCC, 1280, 720);
        screen.onBackPressed();
        // With a timeout, a server that keeps the connection open fails the test with an exception
        // instead of blocking it. A read of -1 means the server closed the connection.
        stream.setSoTimeout(5000);
        assertEquals(-1, stream.getInputStream().read());
    }
}
