/*
 * Tests the receiver service against the app's real settings and CastService on the base class's
 * private ports. Each test creates the service and checks one side of it: the foreground
 * notification, the Wi-Fi locks and the receivers its settings enable; its start mode; its binder
 * transactions, which read and write the same settings object the tests assert on; and the
 * connectivity broadcast that moves receivers to a new address. The helpers call, ask and
 * awaitLocks transact or poll with bounded waits, because servers and locks change on other
 * threads. Teardown destroys any created service before the base class stops all receivers.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import util.NetworkUtils;

/** AirReceiverService: notification, locks, the receivers its settings enable, its binder, the network receiver. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverServiceTest extends ReceiverTestBase {
    /**
     * Descriptor the binder must report and that every transaction here writes first; call with
     * any other token is refused.
     */
    private static final String TOKEN = "com.velderex.receiver.app.AirReceiverAPI";
    /**
     * Kept so tearDown can destroy the service even after a failed assertion; tests that destroy
     * it themselves set it back to null.
     */
    private ServiceController<AirReceiverService> controller;

    @Before
    public void setUp() {
        // AirPlay (fixed port 7000) and AirTunes stay off; the others are on by default
        settings.setAirPlayEnabled(false);
        settings.setAirTunesEnabled(false);
        settings.setChromecastEnabled(false);
    }

    @After
    public void tearDown() {
        // Null when no service was built or the test already destroyed it, which avoids a second
        // destroy.
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void serviceRunsTheEnabledReceiversInTheForegroundUntilDestroyed() throws Exception {
        controller = Robolectric.buildService(AirReceiverService.class).create();
        AirReceiverService service = controller.get();

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("AirReceiver", n.getChannelId());
        assertEquals("Receiver is running. Tap for settings.", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.velderex.receiver.SETTING", tap.getAction());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // the service's high-performance and multicast locks, and the multicast lock that the DLNA
        // browser takes when the worker thread starts it
        assertEquals(3, awaitLocks(wifi, 3));

        // The DLNA renderer, DIAL and DMP run because they are on by default; the three receivers
        // switched off in setUp stay stopped.
        assertTrue(server.isDlnaRendererRunning() && server.isDialRunning() && server.isDmpRunning());
        assertFalse(server.isAirPlayRunning() || server.isAirTunesRunning() || server.isChromecastRunning());
        // ReceiverPorts.await returns whether the port accepts, so true here means the renderer's
        // port opened.
        assertTrue(ReceiverPorts.await(ReceiverPorts.dmr, true));
        // Waiting for a closed port and getting false means the Cast port never opened.
        assertFalse(ReceiverPorts.await(ReceiverPorts.cast, false));
        // With a receiver enabled, the start command asks to be restarted if killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));

        // Destroying the service must stop the receivers, close their ports, drop the locks to 0
        // and leave the foreground.
        controller.destroy();
        controller = null;
        assertFalse(server.isDlnaRendererRunning() || server.isDialRunning() || server.isDmpRunning());
        assertFalse(ReceiverPorts.await(ReceiverPorts.dmr, false));
        assertEquals(0, awaitLocks(wifi, 0));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notStickyWhenEveryReceiverIsOff() {
        // DLNA and DIAL are off here, and AirPlay, AirTunes and Chromecast are off from setUp, so
        // no receiver is enabled.
        settings.setDlnaRendererEnabled(false);
        settings.setDialEnabled(false);
        controller = Robolectric.buildService(AirReceiverService.class).create();
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));
        // the browsers alone (DMP and SMB are on) do not keep the service
        assertTrue(settings.isDmpEnabled() && controller.get() != null);
    }

    @Test
    public void boundClientSetsAndGetsThePasscodeAndAWrongTokenIsRefused() throws Exception {
        controller = Robolectric.buildService(AirReceiverService.class).create();
        IBinder binder = controller.get().onBind(new Intent());
        assertEquals(TOKEN, binder.getInterfaceDescriptor());

        // Code 1 sets the passcode and code 2 reads it back; the value lands in the shared
        // settings.
        call(binder, 1, TOKEN, "4321");
        assertEquals("4321", call(binder, 2, TOKEN, null).readString());
        assertEquals("4321", settings.getPasscode());

        // the refusal comes back in the reply, as from a remote binder
        try {
            call(binder, 1, "some.other.Interface", "0000");
            fail("wrong interface token accepted");
        } catch (SecurityException expected) {
            // refused
        }
        // The refused call must leave the passcode as it was.
        assertEquals("4321", settings.getPasscode());
    }

    @Test
    public void transactionCodesReachTheirSettings() throws Exception {
        controller = Robolectric.buildService(AirReceiverService.class).create();
        IBinder binder = controller.get().onBind(new Intent());
        // setter code, value (strings, then ints and booleans as ints, each not its default); getter = code + 1
        Object[][] rows = {{5, "pw"}, {9, "Den"}, {13, "de"}, {17, "Title"}, {33, "http://x/"}, {7, 0}, {11, 0}, {15, 0},
                {20, 1}, {23, 42}, {25, 90}, {27, 2}, {29, 1}, {31, 1}, {35, 3}, {37, 0}, {39, 1}, {41, 1}, {3, 1}};
        // Each row sets a value, then reads it through the next code; strings come back through
        // readString, the rest through readInt, compared as boxed Integers.
        for (Object[] row : rows) {
            int code = (Integer) row[0];
            call(binder, code, TOKEN, row[1]);
            Parcel reply = call(binder, code + 1, TOKEN, null);
            assertEquals("code " + (code + 1), row[1], row[1] instanceof String ? reply.readString() : reply.readInt());
        }
        // The setters write the shared settings: code 5 the AirPlay password, 9 the device name,
        // 27 the title mode.
        assertEquals("Den", settings.getDeviceName());
        assertEquals("pw", settings.getAirPlayPassword());
        assertEquals(2, settings.getTitleMode());
        // 3: setAirPlayEnabled starts the receiver through CastService
        assertTrue(settings.isAirPlayEnabled() && server.isAirPlayRunning());
        assertTrue(call(binder, 19, TOKEN, null).readInt() != 0);
    }

    @Test
    public void binderFlagsReachTheAirPlayAndMirroringServers() throws Exception {
        settings.setAirTunesEnabled(true);
        controller = Robolectric.buildService(AirReceiverService.class).create();
        IBinder binder = controller.get().onBind(new Intent());
        // AirPlay is enabled and the video, photo and mirroring flags are switched off before any
        // request, so each request below is answered 403.
        call(binder, 3, TOKEN, 1); // setAirPlayEnabled
        call(binder, 11, TOKEN, 0); // setVideoEnabled(false)
        call(binder, 7, TOKEN, 0); // setPhotoEnabled(false)
        call(binder, 15, TOKEN, 0); // setMirrorEnabled(false)
        String play = "POST /play HTTP/1.1\r\nContent-Length: 28\r\n\r\nContent-Location: http://h/\n";
        assertEquals("HTTP/1.1 403 Forbidden", ask(7000, play, "HTTP/1.1 403"));
        assertEquals("HTTP/1.1 403 Forbidden", ask(7000, "PUT /photo HTTP/1.1\r\nContent-Length: 1\r\n\r\nx", "HTTP/1.1 403"));
        // Mirroring is asked on port 7100, apart from the AirPlay port 7000.
        assertEquals("HTTP/1.1 403 Forbidden", ask(7100, "POST /stream HTTP/1.1\r\nContent-Length: 0\r\n\r\n", "HTTP/1.1 403"));
        call(binder, 1, TOKEN, "2468"); // setPasscode
        // With a passcode and the secure flag set, even a read of playback-info needs
        // authentication, and the passcode becomes the AirPlay password.
        call(binder, 31, TOKEN, 1); // setSecure(true)
        assertEquals("HTTP/1.1 401 Unauthorized", ask(7000, "GET /playback-info HTTP/1.1\r\n\r\n", "HTTP/1.1 401"));
        assertEquals("2468", settings.getAirPlayPassword());
        // None of these refused requests or flag changes starts an activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** Asks the port until the reply's status line starts with the expected one (at most 5 s); returns the last. */
    static String ask(int port, String request, String expected) throws Exception {
        String status = "";
        // Retries until the status line matches or 5 s pass; a reply that does not match is
        // retried at once, while a connection error waits 50 ms first.
        for (long end = System.currentTimeMillis() + 5000; !status.startsWith(expected) && System.currentTimeMillis() < end; ) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
                // readLine gives null when the server closes without a line, and String.valueOf
                // turns it into the text null, which never matches.
                status = String.valueOf(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
            } catch (IOException e) {
                // Keeping the exception's text as the status lets a failed assertion show why the
                // port did not answer.
                status = String.valueOf(e);
                Thread.sleep(50);
            }
        }
        return status;
    }

    @Test
    public void networkChangeMovesTheReceiversToTheNewAddress() throws Exception {
        controller = Robolectric.buildService(AirReceiverService.class).create();
        // A distinct loopback address set first tells the outcomes apart: unchanged means the
        // broadcast was ignored, changed means it was followed.
        server.onInetAddressChanged(InetAddress.getByName("127.0.0.2"));

        Intent changed = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // networkInfo is the key ConnectivityManager.EXTRA_NETWORK_INFO names.
        changed.putExtra("networkInfo", ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(changed);
        // Broadcast receivers run on the main looper, so idling delivers the broadcast before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mobile is not followed", InetAddress.getByName("127.0.0.2"), server.getLastInetAddress());

        changed.putExtra("networkInfo", ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        // A Wi-Fi connection moves the receivers to the address NetworkUtils reports.
        assertEquals(NetworkUtils.getLocalInetAddress(), server.getLastInetAddress());
    }

    /** One transaction with the token; the argument (String or Integer) is written when given. */
    static Parcel call(IBinder binder, int code, String token, Object arg) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token goes before any argument, the order in which enforceInterface reads it.
        data.writeInterfaceToken(token);
        // A null argument, or one of another type, writes nothing after the token, as the getter
        // codes expect.
        if (arg instanceof String) {
            data.writeString((String) arg);
        } else if (arg instanceof Integer) {
            data.writeInt((Integer) arg);
        }
        // transact returns false when the binder does not handle the code, failing the test.
        assertTrue(binder.transact(code, data, reply, 0));
        // Rewinds the reply so reading starts at its beginning.
        reply.setDataPosition(0);
        // Rethrows an exception the service wrote into the reply, such as the SecurityException
        // for a wrong token, otherwise skipping the no-exception header.
        reply.readException();
        return reply;
    }

    /** The browser's lock is taken and let go on the server's worker thread: waits a bounded time for count. */
    private static int awaitLocks(WifiManager wifi, int count) throws InterruptedException {
        // At most 50 waits of 100 ms, about 5 s; the actual count is returned so a failed
        // assertion shows it.
        for (int i = 0; i < 50 && shadowOf(wifi).getActiveLockCount() != count; i++) {
            Thread.sleep(100);
        }
        return shadowOf(wifi).getActiveLockCount();
    }
}
