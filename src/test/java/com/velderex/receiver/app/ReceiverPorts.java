package com.velderex.receiver.app;

import com.velderex.receiver.launch.StartApp;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.core.CastService;

/** Test support: the receivers' ports moved to free loopback ports, and waits on them. */
public final class ReceiverPorts {
    public static int dmr, dial, cast;

    private ReceiverPorts() {
    }

    /** Loopback addresses and a free port for the DLNA renderer, DIAL and Cast servers. */
    public static void usePrivatePorts() throws Exception {
        StartApp.useLoopbackAddresses();
        dmr = freePort();
        dial = freePort();
        cast = freePort();
        System.setProperty("receiver.dmr.port", String.valueOf(dmr));
        System.setProperty("receiver.dial.port", String.valueOf(dial));
        System.setProperty("receiver.cast.port", String.valueOf(cast));
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Waits (at most 5 s) until the port accepts (listening) or refuses connections; returns whether it does. */
    public static boolean await(int port, boolean listening) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            boolean open;
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                open = true;
            } catch (Exception e) {
                open = false;
            }
            if (open == listening || System.currentTimeMillis() > end) {
                return open;
            }
            Thread.sleep(50);
        }
    }

    /** The renderer's device description (it names the device). */
    public static String dmrDescription() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + dmr + "/description.xml").openConnection();
        c.setConnectTimeout(1000);
        c.setReadTimeout(1000);
        c.setRequestProperty("Connection", "close");
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Waits (at most 5 s) until the renderer's description contains text; returns the last one read. */
    public static String awaitDescription(String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        String description = "";
        while (!description.contains(text) && System.currentTimeMillis() < end) {
            try {
                description = dmrDescription();
            } catch (Exception e) {
                Thread.sleep(50); // between close and open
            }
        }
        return description;
    }

    /** Stops every receiver and waits until the servers' ports are closed. */
    public static void stopAll(CastService s) throws Exception {
        s.stopAirPlay();
        s.stopAirTunes();
        s.stopChromecast();
        s.stopDlnaRenderer();
        s.stopDial();
        s.stopDmp();
        s.stopSmbClient();
        s.stopDeviceAnnouncement();
        s.stopServiceDiscovery();
        await(dmr, false);
        await(dial, false);
        await(cast, false);
    }
}
