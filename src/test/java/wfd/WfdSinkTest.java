/*
 * Robolectric test in which the test itself plays the Miracast source against the app's WFD sink.
 * A loopback ServerSocket stands in for the source. connectGroup sends the system's Wi-Fi Direct
 * connection broadcast naming that socket's port, after which the sink connects and acceptSink
 * takes the connection. The request, reply, read and write helpers then exchange RTSP messages
 * over it, and awaitStatus runs the main looper until the activity's status line catches up. Each
 * request waits for its response, so the steps must follow the order in which the sink sends and
 * answers.
 */
package wfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Looper;
import android.widget.TextView;

import com.velderex.receiver.app.WiFiDirectMainActivity;
import com.velderex.receiver.launch.StartApp;
import com.velderex.receiver.lite.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rtsp.RtspMessage;
import rtsp.RtspRequest;
import rtsp.RtspResponse;
import rtsp.SdpParser;

/**
 * The Miracast screen as a WFD sink: a Wi-Fi Direct group with a source forms, the sink connects
 * to a source on 127.0.0.1 and goes through the RTSP exchange M1 to M7 and TEARDOWN.
 */
@RunWith(RobolectricTestRunner.class)
public class WfdSinkTest {

    /**
     * The source's listening socket; its port goes into the group owner's WFD info, which is how
     * the sink finds it.
     */
    private ServerSocket source;
    /**
     * The sink's accepted connection; it is null until acceptSink runs and is closed in tearDown.
     */
    private Socket connection;
    private ActivityController<WiFiDirectMainActivity> controller;
    private TextView status;

    @Before
    public void setUp() throws IOException {
        StartApp.useLoopbackAddresses();
        // Port 0 lets the system pick a free port. The socket is bound to loopback to match the
        // group owner address set in connectGroup.
        source = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Makes accept give up after 5 s, so a sink that never connects fails the test instead of
        // hanging it.
        source.setSoTimeout(5000);
        controller = Robolectric.buildActivity(WiFiDirectMainActivity.class).setup();
        status = controller.get().findViewById(R.id.wfd_status);
    }

    @After
    public void tearDown() throws IOException {
        controller.pause().stop().destroy();
        // WfdSink keeps static state (port, sinkTask), so it is stopped here to keep one test's
        // session from carrying into the next.
        WfdSink.stop();
        if (connection != null) {
            connection.close();
        }
        source.close();
    }

    @Test
    public void sourceLeadsTheSinkThroughM1ToM7AndTeardown() throws Exception {
        assertTrue(status.getText().toString().startsWith("Waiting for a Miracast source"));
        connectGroup(true);
        acceptSink();

        // M1: the source's OPTIONS; the sink names the WFD methods it takes.
        RtspResponse response = request("OPTIONS", "*", "1", null);
        assertEquals(200, response.getStatusCode());
        assertEquals("1", response.getHeader("CSeq"));
        assertEquals("org.wfa.wfd1.0, GET_PARAMETER, SET_PARAMETER", response.getHeader("Public"));
        // M2: the sink's OPTIONS.
        RtspRequest sinkRequest = read(new RtspRequest());
        assertEquals("OPTIONS", sinkRequest.getMethod());
        assertEquals("org.wfa.wfd1.0", sinkRequest.getHeader("Require"));
        // A null response sends 200 OK carrying the request's CSeq.
        reply(sinkRequest, null);

        // M3: only the asked parameters are answered, with the RTP port the sink holds.
        response = request("GET_PARAMETER", "rtsp://localhost/wfd1.0", "2",
                "wfd_video_formats\r\nwfd_audio_codecs\r\nwfd_client_rtp_ports\r\n");
        assertEquals(200, response.getStatusCode());
        assertEquals("text/parameters", response.getContentType());
        SdpParser caps = new SdpParser();
        caps.parse(response.getContent());
        // The sink holds an even RTP port of 15500 or more. The Transport header checked later
        // adds the next odd port, so 15500 gives client_port=15500-15501.
        int rtpPort = WfdSink.port;
        assertTrue(rtpPort >= 15500 && rtpPort % 2 == 0);
        assertEquals("RTP/AVP/UDP;unicast " + rtpPort + " 0 mode=play", caps.get("wfd_client_rtp_ports"));
        // Only the start of the video formats value is checked.
        assertTrue(caps.get("wfd_video_formats").startsWith("30 01 01 08 "));
        assertEquals("LPCM 00000002 00, AAC 00000001 00", caps.get("wfd_audio_codecs"));
        // Besides the asked keys, wfd_connector_type is expected as 05, while wfd_display_edid
        // must be absent.
        assertFalse(caps.has("wfd_display_edid"));
        assertEquals("05", caps.get("wfd_connector_type"));
        awaitStatus("Miracast M3: negotiating");

        // M4: the presentation URL.
        response = request("SET_PARAMETER", "rtsp://localhost/wfd1.0", "3",
                "wfd_presentation_url: rtsp://127.0.0.1/wfd1.0/streamid=0 none\r\n");
        assertEquals(200, response.getStatusCode());
        awaitStatus("Miracast M4: negotiating");

        // M5 trigger SETUP, then the sink's M6 SETUP and M7 PLAY on that URL and session.
        response = request("SET_PARAMETER", "rtsp://localhost/wfd1.0", "4", "wfd_trigger_method: SETUP\r\n");
        assertEquals(200, response.getStatusCode());
        sinkRequest = read(new RtspRequest());
        assertEquals("SETUP", sinkRequest.getMethod());
        assertEquals("rtsp://127.0.0.1/wfd1.0/streamid=0", sinkRequest.getUri());
        assertEquals("RTP/AVP/UDP;unicast;client_port=" + rtpPort + "-" + (rtpPort + 1),
                sinkRequest.getHeader("Transport"));
        RtspResponse setup = new RtspResponse();
        // In PLAY and TEARDOWN the sink must echo the session id without the ";timeout=30" part.
        setup.addHeader("Session", "6B8B4567;timeout=30");
        setup.addHeader("Transport", "RTP/AVP/UDP;unicast;client_port=" + rtpPort + ";server_port=19000-19001");
        reply(sinkRequest, setup);
        sinkRequest = read(new RtspRequest());
        assertEquals("PLAY", sinkRequest.getMethod());
        assertEquals("6B8B4567", sinkRequest.getHeader("Session"));
        reply(sinkRequest, null);
        awaitStatus("Miracast M7: playing");

        // A method the sink does not take.
        response = request("DESCRIBE", "rtsp://127.0.0.1/wfd1.0/streamid=0", "5", null);
        assertEquals(405, response.getStatusCode());
        assertEquals("5", response.getHeader("CSeq"));

        // Trigger TEARDOWN: the sink sends TEARDOWN and hangs up.
        response = request("SET_PARAMETER", "rtsp://localhost/wfd1.0", "6", "wfd_trigger_method: TEARDOWN\r\n");
        assertEquals(200, response.getStatusCode());
        sinkRequest = read(new RtspRequest());
        assertEquals("TEARDOWN", sinkRequest.getMethod());
        assertEquals("6B8B4567", sinkRequest.getHeader("Session"));
        reply(sinkRequest, null);
        // After the TEARDOWN reply the sink closes the socket, so the next read meets end of
        // stream and returns false.
        assertFalse(new RtspRequest().readFrom(connection.getInputStream()));
        awaitStatus("Miracast DOWN: disconnected");
    }

    @Test
    public void groupGoneClosesTheSessionTheSinkIsWaitingIn() throws Exception {
        connectGroup(true);
        acceptSink();
        // M0 means the sink has connected and now blocks reading the source's next request.
        awaitStatus("Miracast M0: connected");

        // The sink is blocked reading the source's next request; the group ends.
        connectGroup(false);
        awaitStatus("Waiting for a Miracast source to connect to \"robolectric\"");
        // A result of -1 means the sink closed its side. The 5 s read timeout turns a socket left
        // open into a SocketTimeoutException rather than a hang.
        assertEquals(-1, connection.getInputStream().read());
        // sinkTask is cleared once the session has closed.
        assertNull(WfdSink.sinkTask);
    }

    /** The system's broadcast for a group with the source as owner (or for the group gone). */
    private void connectGroup(boolean formed) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = formed;
        // The source, not the sink, owns the group, so the sink dials the owner address.
        info.isGroupOwner = false;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceName = "Source";
        owner.deviceAddress = "02:00:00:00:00:01";
        // The source socket's port goes in as the WFD control port that the sink connects to.
        owner.wfdInfo = new WifiP2pWfdInfo(0, source.getLocalPort(), 50);
        WifiP2pGroup group = new WifiP2pGroup();
        group.setOwner(owner);
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info);
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // sendBroadcast only queues the intent; idling the main looper delivers it to the activity
        // before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void acceptSink() throws IOException {
        // Blocks until the sink connects, up to the 5 s accept timeout. The same 5 s bound then
        // applies to every read on the connection.
        connection = source.accept();
        connection.setSoTimeout(5000);
    }

    private RtspResponse request(String method, String uri, String cseq, String body) throws IOException {
        RtspRequest request = new RtspRequest();
        request.setMethod(method);
        request.setUri(uri);
        request.addHeader("CSeq", cseq);
        if (body != null) {
            request.setContentType("text/parameters");
            // With true, Content-Length is also set from the body's UTF-8 byte count, as
            // RtspMessageTest shows.
            request.setContent(body, true);
        }
        write(request);
        return read(new RtspResponse());
    }

    private void reply(RtspRequest request, RtspResponse response) throws IOException {
        response = response != null ? response : new RtspResponse();
        // CSeq is inserted as the first header and copied from the sink's request, which pairs the
        // reply with that request.
        response.insertHeader(0, "CSeq", request.getHeader("CSeq"));
        write(response);
    }

    private void write(RtspMessage message) throws IOException {
        connection.getOutputStream().write(message.toString().getBytes("UTF-8"));
    }

    private <M extends RtspMessage> M read(M message) throws IOException {
        // Asserts that a whole message arrived rather than end of stream.
        assertTrue(message.readFrom(connection.getInputStream()));
        return message;
    }

    /** Runs the main looper until the screen's status line shows text (at most 5 s). */
    private void awaitStatus(String text) throws InterruptedException {
        // Polls until the text matches or 5 s pass. Each round advances the main looper by 10 ms
        // so that posted status updates run, and sleeps 10 ms of real time so the sink's own
        // thread, which blocks on its reads, can make progress. The final assert reports the last
        // text seen if the wait times out.
        long end = System.currentTimeMillis() + 5000;
        while (!text.equals(status.getText().toString()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(text, status.getText().toString());
    }
}
