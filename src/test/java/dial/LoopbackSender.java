/*
 * Acts as a DIAL or renderer sender on the loopback address and as the system side of Robolectric
 * tests. http() leaves the status and connection of its last request in public fields, and mSearch
 * sends one SSDP search and returns the first reply. open() turns an activity the app started into
 * a running screen and records its controller, close() tears those screens down, and await() idles
 * the main looper while another thread's request is in flight.
 */
package dial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The sender side of the DIAL and renderer tests (HTTP and SSDP on 127.0.0.1) and the system side
 * that opens the screens the app started while the main looper runs.
 */
public class LoopbackSender {
    private final Application app;
    /** Screens opened for the test; close() ends those still alive. */
    public final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /** The status and connection of the last http() request. */
    public int status;
    public HttpURLConnection last;

    public LoopbackSender(Application app) {
        this.app = app;
    }

    /** Sends the request with the headers (name, value, ...) and returns the answer's body. */
    public String http(String method, String url, String body, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(30000);
        // Headers are read as name, value pairs, so the array must have an even length.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            // setDoOutput must come before the body is written, and closing the stream ends the
            // body.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the answer, for up to the 30 s read
        // timeout.
        status = c.getResponseCode();
        last = c;
        // For status 400 and above the body is on the error stream. Either stream may be null,
        // which gives an empty string.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String mSearch(String st) throws Exception {
        // Binding port 0 on loopback gives a free port, and the reply comes back to it.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // If no answer arrives within 3 s, receive throws a timeout.
            s.setSoTimeout(3000);
            byte[] m = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                    + st + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            // The search goes straight to port 1900 on loopback, not to the multicast address
            // named in HOST.
            s.send(new DatagramPacket(m, m.length, InetAddress.getLoopbackAddress(), 1900));
            // Only the first reply is read, up to 2048 bytes.
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            s.receive(p);
            return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
        }
    }

    public static String header(String msg, String name) {
        for (String line : msg.split("\r\n")) {
            // Only the message line is upper-cased, so the name must be given in upper case. The
            // value after the colon is trimmed, and null is returned when no line matches.
            if (line.toUpperCase().startsWith(name + ":")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    public Activity open(Class<? extends Activity> cls) throws InterruptedException {
        // Recorded starts are polled every 10 ms for up to 10 s, and intents for other classes are
        // taken off the queue and dropped.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(cls.getName())) {
                ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
                opened.add(c);
                return c.get();
            }
            Thread.sleep(10);
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    public void close() {
        for (ActivityController<? extends Activity> c : opened) {
            // Screens that are already destroyed are skipped, so no controller is destroyed twice.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    public static <T> T await(Future<T> f) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Idling every 5 ms lets the main-looper work the request waits on run. After 15 s the
        // polling stops, and f.get() then blocks without a limit.
        while (!f.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle runs whatever was posted as the request finished.
        shadowOf(Looper.getMainLooper()).idle();
        return f.get();
    }
}
