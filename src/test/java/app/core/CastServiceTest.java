/*
 * Starts and stops receivers through the application's CastService on the private ports chosen in
 * setUp, and checks through ReceiverPorts which of them end up open. One test issues start and
 * stop calls back to back, with no waiting in between, and expects each receiver to end in the
 * state of its last call. The other test changes the address and expects only the running renderer
 * to be reopened.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velderex.receiver.app.ReceiverPorts;
import com.velderex.receiver.app.VeldeRexAppImpl;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CastService opens and closes each receiver's server as it is started and stopped, and follows the address. */
@RunWith(RobolectricTestRunner.class)
public class CastServiceTest {
    private CastService server;

    @Before
    public void setUp() throws Exception {
        // Chosen before the server is fetched, so every receiver started in these tests uses the
        // private ports.
        ReceiverPorts.usePrivatePorts();
        server = ((VeldeRexAppImpl) RuntimeEnvironment.getApplication()).getServer();
    }

    @After
    public void tearDown() throws Exception {
        ReceiverPorts.stopAll(server);
    }

    @Test
    public void quickStopsAndStartsRunInOrder() throws Exception {
        server.startDial();
        server.startChromecast();
        assertTrue(ReceiverPorts.await(ReceiverPorts.dial, true) && ReceiverPorts.await(ReceiverPorts.cast, true));
        server.stopDial();
        server.startDial();
        server.stopDial();
        server.stopChromecast();
        server.startChromecast();
        // The last call for DIAL was a stop and the last call for Chromecast was a start. The
        // assertions expect await to report false for the closed port and true for the open one.
        assertFalse(ReceiverPorts.await(ReceiverPorts.dial, false));
        assertTrue(ReceiverPorts.await(ReceiverPorts.cast, true));
        assertTrue(server.isChromecastRunning() && !server.isDialRunning());
    }

    @Test
    public void addressChangeReopensOnlyTheRunningReceivers() throws Exception {
        server.startDlnaRenderer();
        assertTrue(ReceiverPorts.await(ReceiverPorts.dmr, true));
        String before = udn(ReceiverPorts.dmrDescription());
        // the renderer takes its UDN from the name when it opens: a new UDN shows it was reopened
        ((VeldeRexAppImpl) RuntimeEnvironment.getApplication()).getPrefs().setDeviceName("Moved");

        InetAddress moved = InetAddress.getByName("127.0.0.2");
        server.onInetAddressChanged(moved);
        assertEquals(moved, server.getLastInetAddress());
        String after = before;
        // Polls for up to 5 s, fetching the description under the new name until its UDN differs
        // from the one read before the change.
        for (long end = System.currentTimeMillis() + 5000; after.equals(before) && System.currentTimeMillis() < end; ) {
            after = udn(ReceiverPorts.awaitDescription("Moved"));
        }
        assertNotEquals(before, after);
        // DIAL was never started in this test, so the address change must leave it closed.
        assertFalse(server.isDialRunning());
        assertFalse(ReceiverPorts.await(ReceiverPorts.dial, false));
    }

    private static String udn(String description) {
        // Keeps the opening tag: for "<root><UDN>abc</UDN>" the result is "<UDN>abc". A
        // description without the tag throws StringIndexOutOfBoundsException.
        return description.substring(description.indexOf("<UDN>"), description.indexOf("</UDN>"));
    }
}
