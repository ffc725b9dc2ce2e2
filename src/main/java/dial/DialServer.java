/*
 * Answers DIAL discovery and REST requests for a single app, YouTube. handle drops any query
 * string, then serves the device description (with an Application-URL header pointing at /apps/)
 * or routes /apps/YouTube requests by method and sub-path to status, launch, stop or
 * additional-data upload. Launch stores the payload and a loopback dial_data URL in the static
 * lastLaunch map before calling the handler. That map is shared by every instance, and
 * queryLaunchParams reads it under the same lock. Data posted to dial_data is kept per server in
 * additionalData and shown in later status replies.
 */
package dial;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * DIAL server (DIAL 2.1): SSDP answers for urn:dial-multiscreen-org:service:dial:1, the device
 * description with its Application-URL header, and the REST resource of the YouTube app, whose
 * launch, status and stop go to the InvokeHandler.
 */
public class DialServer extends SsdpDevice {
    private static final String TAG = "DialServer";
    public static final String SERVICE_TYPE = "urn:dial-multiscreen-org:service:dial:1";
    private static final String DEVICE_TYPE = "urn:dial-multiscreen-org:device:dial:1";
    private static final String APP_YOUTUBE = "YouTube";
    /**
     * Launch bodies longer than this many bytes are refused with 413 before they are decoded to
     * text.
     */
    private static final int MAX_PAYLOAD = 4096;
    // DIAL servers commonly listen here; 0 would pick any free port.
    private static final int DEFAULT_PORT = 56789;

    public interface InvokeHandler {
        void onDialStart(String payload, String additionalDataUrl);

        void onDialStop();

        boolean isDialRunning();
    }

    /** Last launch parameters per app: {payload, additionalDataUrl}. */
    private static final Map<String, String[]> lastLaunch = new HashMap<>();

    /**
     * Asked for the running state on every status, launch and stop request, so replies follow the
     * player rather than any state kept here.
     */
    private final InvokeHandler handler;
    /**
     * XML fragment built from the latest dial_data post. Each post replaces it whole, and while it
     * is empty the status reply leaves out additionalData.
     */
    private String additionalData = "";

    public DialServer(Context context, InvokeHandler handler) {
        super(TAG, context);
        this.handler = handler;
    }

    /** The last {payload, additionalDataUrl} that launched the app; nulls if none did. */
    public static void queryLaunchParams(String app, String[] out) {
        // Both elements are read under the lock that launch writes under, so out never mixes two
        // launches. out needs room for two entries.
        synchronized (lastLaunch) {
            String[] p = lastLaunch.get(app);
            out[0] = p != null ? p[0] : null;
            out[1] = p != null ? p[1] : null;
        }
    }

    /** Serves HTTP on all interfaces and advertises the given address (loopback if null). */
    public void start(InetAddress address) throws IOException {
        // The system property receiver.dial.port overrides the port; without it 56789 is used.
        serve(address, Integer.getInteger("receiver.dial.port", DEFAULT_PORT), "dial:", "/dd.xml",
                "Linux/3.0 UPnP/1.1 DIAL/2.1");
    }

    @Override
    protected String[] searchTargets() {
        return new String[] {SERVICE_TYPE};
    }

    private String appsUrl() {
        // The trailing slash lets callers append the app name directly, as launch does for the
        // LOCATION header.
        return "http://" + host + ":" + port + "/apps/";
    }

    @Override
    protected HttpServer.Response handle(HttpServer.Request req) {
        String path = req.path;
        // Strips the query so that routing depends on the path alone, e.g. /dd.xml?x is served as
        // /dd.xml.
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        if (path.equals("/dd.xml")) {
            if (!req.method.equals("GET")) {
                return new HttpServer.Response(405, null, null).header("Allow", "GET");
            }
            return new HttpServer.Response(200, "text/xml; charset=\"utf-8\"", deviceDescription())
                    .header("Application-URL", appsUrl());
        }
        if (!path.startsWith("/apps/")) {
            return new HttpServer.Response(404, null, null);
        }
        String rest = path.substring("/apps/".length());
        // For /apps/YouTube/run, app is YouTube and instance is run. For /apps/YouTube, instance
        // stays null, and /apps/YouTube/ gives an empty instance, which is treated the same way.
        String app = rest;
        String instance = null;
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            app = rest.substring(0, slash);
            instance = rest.substring(slash + 1);
        }
        if (!APP_YOUTUBE.equals(app)) {
            return new HttpServer.Response(404, null, null);
        }
        // A request with no Origin header passes; only an Origin that is present but not allowed
        // gets 403.
        String origin = req.header("Origin");
        if (origin != null && !isAllowedOrigin(origin)) {
            return new HttpServer.Response(403, null, null);
        }
        if (instance == null || instance.isEmpty()) {
            switch (req.method) {
                case "GET":
                    return appStatus(app);
                case "POST":
                    return launch(app, req);
                default:
                    return new HttpServer.Response(405, null, null).header("Allow", "GET, POST");
            }
        }
        if (instance.equals("run")) {
            if (!req.method.equals("DELETE")) {
                return new HttpServer.Response(405, null, null).header("Allow", "DELETE");
            }
            // Stopping when nothing runs answers 404 and never calls onDialStop.
            if (!handler.isDialRunning()) {
                return new HttpServer.Response(404, null, null);
            }
            handler.onDialStop();
            return new HttpServer.Response(200, null, null);
        }
        if (instance.equals("dial_data")) {
            // Only the app on this device may post its additional data.
            if (!req.method.equals("POST")) {
                return new HttpServer.Response(405, null, null).header("Allow", "POST");
            }
            // Posts from any non-loopback address get 403, so only a client on this device can set
            // the data that status replies show.
            if (!req.remote.isLoopbackAddress()) {
                return new HttpServer.Response(403, null, null);
            }
            additionalData = additionalDataXml(req.bodyText());
            return new HttpServer.Response(200, null, null);
        }
        return new HttpServer.Response(404, null, null);
    }

    /** The url-encoded key=value pairs the app posted, as the XML elements of additionalData. */
    static String additionalDataXml(String form) {
        StringBuilder sb = new StringBuilder();
        // Pairs with no '=' or an empty key (eq <= 0) are skipped. For example "a=1&=x&b" gives
        // just <a>1</a>.
        for (String pair : form.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                sb.append('<').append(Xml.escape(key)).append('>').append(Xml.escape(value))
                        .append("</").append(Xml.escape(key)).append('>');
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                Log.w(TAG, "dial_data " + pair, e);
            }
        }
        return sb.toString();
    }

    private static boolean isAllowedOrigin(String origin) {
        // The suffix test admits every youtube.com subdomain, and the package: prefix admits any
        // origin that starts with it.
        return origin.startsWith("package:") || origin.equals("https://www.youtube.com")
                || origin.endsWith(".youtube.com");
    }

    private HttpServer.Response launch(String app, HttpServer.Request req) {
        if (req.body.length > MAX_PAYLOAD) {
            return new HttpServer.Response(413, null, null);
        }
        String payload = req.bodyText();
        String dataUrl;
        try {
            // The form-encoded parameter points the launched app back at this server's dial_data
            // resource on the loopback address and the served port.
            dataUrl = "additionalDataUrl=" + URLEncoder.encode(
                    "http://localhost:" + port + "/apps/" + app + "/dial_data", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // Read before onDialStart, so a fresh launch answers 201 and a launch while something
        // already runs answers 200.
        boolean wasRunning = handler.isDialRunning();
        synchronized (lastLaunch) {
            lastLaunch.put(app, new String[] {payload, dataUrl});
        }
        handler.onDialStart(payload, dataUrl);
        HttpServer.Response r = new HttpServer.Response(wasRunning ? 200 : 201, null, null);
        // LOCATION names the run resource, which a later DELETE uses to stop the app.
        r.header("LOCATION", appsUrl() + app + "/run");
        return r;
    }

    private HttpServer.Response appStatus(String app) {
        boolean running = handler.isDialRunning();
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\" dialVer=\"2.1\">\n");
        sb.append("  <name>").append(app).append("</name>\n");
        sb.append("  <options allowStop=\"true\"/>\n");
        sb.append("  <state>").append(running ? "running" : "stopped").append("</state>\n");
        if (running) {
            // The run link appears only while running, which matches the 404 that DELETE on run
            // gives otherwise.
            sb.append("  <link rel=\"run\" href=\"run\"/>\n");
        }
        if (!additionalData.isEmpty()) {
            // Inserted as is, because additionalDataXml already escaped each key and value.
            sb.append("  <additionalData>").append(additionalData).append("</additionalData>\n");
        }
        sb.append("</service>\n");
        return new HttpServer.Response(200, "text/xml; charset=\"utf-8\"", sb.toString());
    }

    private String deviceDescription() {
        return "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "  <device>\n"
                + "    <deviceType>" + DEVICE_TYPE + "</deviceType>\n"
                + "    <friendlyName>" + Xml.escape(Ssdp.friendlyName(context)) + "</friendlyName>\n"
                + "    <manufacturer>VelderEx</manufacturer>\n"
                + "    <modelName>Receiver</modelName>\n"
                + "    <UDN>uuid:" + uuid + "</UDN>\n"
                + "  </device>\n"
                + "</root>\n";
    }
}
