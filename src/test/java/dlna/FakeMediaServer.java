/*
 * Stands up a UPnP MediaServer for tests on 127.0.0.1. A JDK HttpServer on a free port serves a
 * fixed device description and answers ContentDirectory Browse calls from the folders map.
 * answerSearches() adds an SSDP responder that points searchers at that description, and stop()
 * closes both. Static helpers build DIDL-Lite entries, hand the device manager a byebye, and idle
 * the main looper until a condition holds.
 */
package dlna;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A UPnP MediaServer on 127.0.0.1 for tests: its description and ContentDirectory Browse over HTTP. */
public class FakeMediaServer {
    /**
     * The same UDN appears in the description, in the SSDP USN and in the byebye message.
     */
    public static final String UDN = "uuid:4d696e69-444c-164e-9d41-0242ac110002";
    /** Children (DIDL-Lite container/item elements) of each object id. */
    public final Map<String, List<String>> folders = new HashMap<>();
    /** The most a Browse answer holds, whatever was asked (0: no limit). */
    public int pageSize;
    private final HttpServer http;
    private DatagramSocket ssdp;

    public FakeMediaServer() throws IOException {
        // Port 0 takes a free port, which location() and url() read back, and backlog 0 leaves the
        // queue length to the system.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/desc.xml", ex -> send(ex, 200, "<root><device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"
                + "<friendlyName>Test NAS</friendlyName><UDN>" + UDN + "</UDN>"
                + "<iconList><icon><mimetype>image/png</mimetype><width>48</width><url>/icon.png</url></icon></iconList>"
                + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType>"
                + "<controlURL>/control</controlURL></service></serviceList></device></root>"));
        // The description's controlURL points here, and every request to it is handled as a
        // Browse.
        http.createContext("/control", this::browse);
        http.start();
    }

    /** Answers SSDP searches for media servers on 127.0.0.1:1900 (the search address of the tests) until stop(). */
    public void answerSearches() throws IOException {
        String type = "urn:schemas-upnp-org:device:MediaServer:1";
        // The socket is created unbound so that SO_REUSEADDR can be set before bind, which lets
        // other sockets share port 1900.
        ssdp = new DatagramSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress("127.0.0.1", 1900));
        // The thread's lambda needs a local copy of the field.
        DatagramSocket socket = ssdp;
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                    socket.receive(p);
                    String search = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    // Only well-formed searches for the MediaServer:1 type get an answer, and
                    // every other datagram is read and ignored.
                    if (search.startsWith("M-SEARCH * HTTP/1.1") && search.contains("MAN: \"ssdp:discover\"")
                            && search.contains("ST: " + type)) {
                        byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + location()
                                + "\r\nST: " + type + "\r\nUSN: " + UDN + "::" + type + "\r\n\r\n").getBytes();
                        // The reply goes back to the searcher's own address and port.
                        socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    }
                }
            } catch (IOException closed) {
            }
        }).start();
    }

    public String location() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/desc.xml";
    }

    public String url(String name) {
        // Builds an address on this server's port, for use in res elements.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/media/" + name;
    }

    public static String container(String id, String title) {
        // The title goes in unescaped, so callers must pass text that is already XML-safe.
        return "<container id=\"" + id + "\"><dc:title>" + title + "</dc:title><upnp:class>object.container</upnp:class></container>";
    }

    public static String item(String id, String title, String upnpClass, String mime, String url) {
        return "<item id=\"" + id + "\"><dc:title>" + title + "</dc:title><upnp:class>" + upnpClass + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mime + ":*\">" + url + "</res></item>";
    }

    private void browse(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // ObjectID selects the child list, and an id with no entry gets a SOAP fault carrying UPnP
        // error 701.
        List<String> children = folders.get(arg(body, "ObjectID"));
        if (children == null) {
            send(ex, 500, "<Envelope><Body><Fault><detail><UPnPError><errorCode>701</errorCode>"
                    + "<errorDescription>No such object</errorDescription></UPnPError></detail></Fault></Body></Envelope>");
            return;
        }
        // A missing argument yields an empty string, on which parseInt throws.
        int start = Integer.parseInt(arg(body, "StartingIndex"));
        int count = Integer.parseInt(arg(body, "RequestedCount"));
        if (pageSize > 0) {
            count = Math.min(count, pageSize);
        }
        // Both ends are clamped to the list size, so a start past the end gives an empty page. For
        // example, with 5 children, start 3, count 10 and pageSize 1, count becomes 1 and only
        // entry 3 is returned, with NumberReturned 1 and TotalMatches 5.
        List<String> page = new ArrayList<>(children.subList(Math.min(start, children.size()), Math.min(start + count, children.size())));
        String didl = "<DIDL-Lite xmlns:dc=\"dc\" xmlns:upnp=\"upnp\">" + String.join("", page) + "</DIDL-Lite>";
        // The DIDL is escaped so that it travels as text inside Result, with & replaced first so
        // that the later entities are not escaped twice.
        send(ex, 200, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><BrowseResponse><Result>"
                + didl.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</Result><NumberReturned>" + page.size()
                + "</NumberReturned><TotalMatches>" + children.size() + "</TotalMatches></BrowseResponse></s:Body></s:Envelope>");
    }

    private static String arg(String body, String name) {
        // A non-greedy match takes the first element with that name, and an absent element gives
        // an empty string.
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // The exact byte length goes out as Content-Length before the body is written.
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** The server's ssdp:byebye, as the control point's NOTIFY listener hands it on. */
    public static void byebye() {
        DlnaDeviceManager.handleMessage("NOTIFY * HTTP/1.1\r\nNT: upnp:rootdevice\r\nNTS: ssdp:byebye\r\nUSN: "
                + UDN + "::upnp:rootdevice\r\n\r\n");
    }

    /** Runs the main looper until cond holds, for at most 10 s. */
    public static boolean await(BooleanSupplier cond) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that already holds returns
        // true at once, without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    public void stop() {
        http.stop(0);
        if (ssdp != null) {
            ssdp.close();
        }
    }
}
