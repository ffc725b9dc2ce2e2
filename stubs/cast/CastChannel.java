// Stand-in for the Google Cast wire protocol (TLS on 8009, CASTV2 protobuf framing, device authentication): a plain TCP channel on this machine carrying the same JSON messages, one per line.
package cast;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.ServiceInfo;

import app.core.AirPlayPlayerState;
import net.MdnsAnnouncer;
import net.TcpServer;
import player.ActivePlayerHolder;

/**
 * Each line a sender writes is {"namespace": "...", "data": {...}}; the answer and every later
 * status change come back in the same form. The web receiver app registry is the system property
 * receiver.cast.apps ("APPID=url,APPID=url"), plus the YouTube app (host: receiver.host.youtube).
 * The receiver is announced as mDNS _googlecast._tcp to the group of receiver.mdns.address (default
 * 224.0.0.251); a group that is no multicast address (127.0.0.1 in runs and tests) leaves it off.
 */
public class CastChannel implements ActivePlayerHolder.Listener {
    private static final String TAG = "CastChannel";
    public static final int DEFAULT_PORT = 8009;

    private final Context context;
    private final List<OutputStream> senders = new ArrayList<>();
    private TcpServer server;
    private final MdnsAnnouncer mdns = new MdnsAnnouncer(TAG, this);

    public CastChannel(Context context) {
        this.context = context;
        ActivePlayerHolder.registerApp("233637DE",
                "https://" + System.getProperty("receiver.host.youtube", "www.youtube.com") + "/tv");
        String apps = System.getProperty("receiver.cast.apps", "");
        for (String entry : apps.split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                ActivePlayerHolder.registerApp(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            }
        }
    }

    /** Listens on all interfaces (port from receiver.cast.port, default 8009). */
    public synchronized void start(InetAddress address) throws IOException {
        if (server != null) {
            return;
        }
        server = new TcpServer(TAG, "cast", this::serve);
        final int port = server.start(new InetSocketAddress(Integer.getInteger("receiver.cast.port", DEFAULT_PORT)));
        ActivePlayerHolder.setListener(this);
        Thread announcer = new Thread(() -> announce(address, port), "cast-mdns");
        announcer.setDaemon(true);
        announcer.start();
    }

    private void announce(InetAddress address, int port) {
        try {
            if (!mdns.enabled()) {
                return;
            }
            String name = ((app.core.AppContainer) context).getPrefs().getDeviceName();
            String id = Integer.toHexString(name.hashCode()) + Integer.toHexString(port);
            Map<String, String> txt = new LinkedHashMap<>();
            txt.put("id", id);
            txt.put("ve", "05");
            txt.put("md", "Chromecast");
            txt.put("fn", name);
            txt.put("ca", "4101");
            txt.put("st", "0");
            txt.put("rs", "");
            mdns.register(address, name, ServiceInfo.create("_googlecast._tcp.local.", name, port, 0, 0, txt),
                    () -> server != null && server.getPort() == port);
        } catch (Throwable e) {
            Log.e(TAG, "mDNS announcement failed", e);
        }
    }

    public synchronized void stop() {
        ActivePlayerHolder.setListener(null);
        ActivePlayerHolder.setActive(0L, "");
        mdns.close("cast-mdns-close");
        if (server != null) {
            server.stop();
        }
        server = null;
    }

    public synchronized int getPort() {
        return server != null ? server.getPort() : -1;
    }

    private void serve(Socket socket) {
        OutputStream out = null;
        try (Socket s = socket) {
            out = s.getOutputStream();
            synchronized (senders) {
                senders.add(out);
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                String namespace = ActivePlayerHolder.NS_RECEIVER;
                JSONObject reply;
                try {
                    JSONObject frame = new JSONObject(line);
                    namespace = frame.getString("namespace");
                    reply = ActivePlayerHolder.handleMessage(namespace, frame.getJSONObject("data"));
                } catch (JSONException e) {
                    reply = new JSONObject().put("type", "INVALID_REQUEST").put("reason", "json");
                }
                if (reply != null) {
                    send(out, namespace, reply);
                }
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "connection", e);
        } finally {
            synchronized (senders) {
                senders.remove(out);
            }
        }
    }

    private static void send(OutputStream out, String namespace, JSONObject data) {
        try {
            // Each message goes out as one JSON line holding only namespace and data. The Cast
            // protocol instead frames each message as a 4-byte big-endian length followed by a
            // protobuf CastMessage that also carries source and destination ids.
            String line = new JSONObject().put("namespace", namespace).put("data", data).toString() + "\n";
            synchronized (out) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "send", e);
        }
    }

    private void broadcast(String namespace, JSONObject data) {
        List<OutputStream> copy;
        synchronized (senders) {
            copy = new ArrayList<>(senders);
        }
        for (OutputStream out : copy) {
            send(out, namespace, data);
        }
    }

    @Override
    public void onSessionChanged(AirPlayPlayerState session) {
        try {
            if (session.kind == AirPlayPlayerState.KIND_MEDIA) {
                broadcast(ActivePlayerHolder.NS_MEDIA, ActivePlayerHolder.mediaStatus(session));
            } else {
                broadcast(ActivePlayerHolder.NS_RECEIVER, ActivePlayerHolder.receiverStatus());
            }
        } catch (JSONException e) {
            Log.w(TAG, "status", e);
        }
    }

    @Override
    public void onSessionEnded(AirPlayPlayerState session, String reason) {
        try {
            broadcast(ActivePlayerHolder.NS_RECEIVER, ActivePlayerHolder.receiverStatus());
        } catch (JSONException e) {
            Log.w(TAG, "status", e);
        }
    }
}
