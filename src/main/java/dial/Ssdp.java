package dial;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.core.AppContainer;

/**
 * The SSDP side shared by the DIAL server and the DLNA renderer: one socket on port 1900 answers
 * M-SEARCH for every registered service and sends its NOTIFY alive/byebye. The group address is
 * the system property receiver.ssdp.address (default 239.255.255.250).
 */
public final class Ssdp {
    private static final String TAG = "Ssdp";
    public static final int PORT = 1900;
    private static final int MAX_AGE = 1800;

    /** One advertised device: its UDN, the types it answers for and its description URL. */
    public static class Service {
        public final String uuid;
        public final String[] types;
        public final String location;
        public final String server;

        public Service(String uuid, String[] types, String location, String server) {
            this.uuid = uuid;
            this.types = types;
            this.location = location;
            this.server = server;
        }

        String usn(String type) {
            return type.equals("uuid:" + uuid) ? type : "uuid:" + uuid + "::" + type;
        }
    }

    private static final List<Service> services = new ArrayList<>();
    private static MulticastSocket socket;
    private static Thread thread;

    private Ssdp() {
    }

    /** The address as the host of a URL (loopback if null, IPv6 in brackets). */
    public static String urlHost(InetAddress address) {
        String host = (address != null ? address : InetAddress.getLoopbackAddress()).getHostAddress();
        if (host.contains(":")) {
            host = "[" + host + "]";
        }
        return host;
    }

    /** The device name from the settings, else the device model. */
    public static String friendlyName(Context context) {
        try {
            String name = ((AppContainer) context.getApplicationContext()).getPrefs().getDeviceName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        } catch (Throwable t) {
            Log.w(TAG, "device name", t);
        }
        return android.os.Build.MODEL;
    }

    public static InetAddress groupAddress() throws IOException {
        return InetAddress.getByName(System.getProperty("receiver.ssdp.address", "239.255.255.250"));
    }

    public static void register(Service service) throws IOException {
        synchronized (services) {
            if (socket == null) {
                open();
            }
            services.add(service);
        }
        notify(service, "ssdp:alive");
    }

    public static void unregister(Service service) {
        notify(service, "ssdp:byebye");
        synchronized (services) {
            services.remove(service);
            if (services.isEmpty() && socket != null) {
                socket.close();
                socket = null;
            }
        }
    }

    private static void open() throws IOException {
        final MulticastSocket s = new MulticastSocket(null);
        s.setReuseAddress(true);
        InetAddress group = groupAddress();
        // A unicast address setting (127.0.0.1) is bound itself, so that searches sent to it reach this
        // socket rather than another one of the app's port 1900 sockets (the DLNA browser's).
        s.bind(new InetSocketAddress(group.isMulticastAddress() ? null : group, PORT));
        if (group.isMulticastAddress()) {
            try {
                s.joinGroup(group);
            } catch (IOException e) {
                Log.w(TAG, "joinGroup " + group, e);
            }
        }
        socket = s;
        thread = new Thread(() -> receive(s), "ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    private static void receive(MulticastSocket s) {
        byte[] buf = new byte[2048];
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (msg.startsWith("M-SEARCH")) {
                    answer(s, msg, p);
                }
            } catch (IOException e) {
                if (!s.isClosed()) {
                    Log.w(TAG, "receive", e);
                }
            }
        }
    }

    /** The value of a header of an SSDP message, or null. */
    static String header(String msg, String name) {
        for (String line : msg.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static void answer(MulticastSocket s, String msg, DatagramPacket from) throws IOException {
        String st = header(msg, "ST");
        String man = header(msg, "MAN");
        if (st == null || man == null || !man.replace("\"", "").equalsIgnoreCase("ssdp:discover")) {
            return;
        }
        List<Service> copy;
        synchronized (services) {
            copy = new ArrayList<>(services);
        }
        for (Service svc : copy) {
            for (String type : svc.types) {
                if (st.equals("ssdp:all") || st.equals(type)) {
                    String reply = "HTTP/1.1 200 OK\r\n"
                            + "CACHE-CONTROL: max-age=" + MAX_AGE + "\r\n"
                            + "EXT:\r\n"
                            + "LOCATION: " + svc.location + "\r\n"
                            + "SERVER: " + svc.server + "\r\n"
                            + "ST: " + type + "\r\n"
                            + "USN: " + svc.usn(type) + "\r\n"
                            + "BOOTID.UPNP.ORG: 1\r\n"
                            + "\r\n";
                    byte[] b = reply.getBytes(StandardCharsets.UTF_8);
                    s.send(new DatagramPacket(b, b.length, from.getAddress(), from.getPort()));
                }
            }
        }
    }

    private static void notify(Service svc, String nts) {
        try {
            MulticastSocket s;
            synchronized (services) {
                s = socket;
            }
            if (s == null) {
                return;
            }
            InetAddress group = groupAddress();
            for (String type : svc.types) {
                StringBuilder sb = new StringBuilder();
                sb.append("NOTIFY * HTTP/1.1\r\n");
                sb.append("HOST: ").append(group.getHostAddress()).append(':').append(PORT).append("\r\n");
                if (nts.equals("ssdp:alive")) {
                    sb.append("CACHE-CONTROL: max-age=").append(MAX_AGE).append("\r\n");
                    sb.append("LOCATION: ").append(svc.location).append("\r\n");
                    sb.append("SERVER: ").append(svc.server).append("\r\n");
                }
                sb.append("NT: ").append(type).append("\r\n");
                sb.append("NTS: ").append(nts).append("\r\n");
                sb.append("USN: ").append(svc.usn(type)).append("\r\n\r\n");
                byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
                s.send(new DatagramPacket(b, b.length, group, PORT));
            }
        } catch (IOException e) {
            Log.w(TAG, "notify " + nts.toLowerCase(Locale.ROOT), e);
        }
    }
}
