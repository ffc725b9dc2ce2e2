/*
 * Finds UPnP media servers on the local network and keeps a saved, observable list of them.
 * start() opens a unicast socket for M-SEARCH responses and a multicast socket for NOTIFY
 * messages, each read by its own receiver thread, plus a timer thread that searches and expires
 * entries. Every message goes through handleMessage(), which either extends a known server's
 * expiry or queues a description fetch on a two-thread pool. fetchDescription() merges the result
 * into the shared devices map under its lock, saves the list to preferences and notifies
 * listeners. Servers loaded from preferences start offline until a fresh announcement or response
 * arrives.
 */
package dlna;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

import com.velderex.receiver.app.VeldeRexAppImpl;

/**
 * A UPnP control point for media servers. It searches with SSDP M-SEARCH, listens to NOTIFY
 * announcements, reads each server's description (name, UDN, icon, ContentDirectory control URL)
 * and keeps every server it has seen: a server whose announcement expires or that says byebye
 * goes offline but stays listed, so it can be woken with Wake-on-LAN. Known servers are kept in
 * the preferences across runs. Listeners are told on the main thread.
 */
public class DlnaDeviceManager {
    private static final String TAG = "DlnaDeviceManager";
    private static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    private static final int SSDP_PORT = 1900;
    private static final int WOL_PORT = 9;
    /**
     * While running, a new M-SEARCH goes out every 30 seconds.
     */
    private static final long SEARCH_INTERVAL_MS = 30000;
    /**
     * The timer wakes every 5 seconds to check expiry, so a server goes offline at most about 5
     * seconds after its max-age ends.
     */
    private static final long CHECK_INTERVAL_MS = 5000;
    /**
     * Seconds an announcement is trusted when it carries no usable max-age.
     */
    private static final int DEFAULT_MAX_AGE = 1800;
    private static final String PREFS = "dlna_devices";
    private static final String KEY_DEVICES = "devices";

    public interface DeviceListener extends DeviceListeners.Listener<DlnaDevice> {
    }

    /**
     * Keyed by UDN in insertion order. Every read and write holds this map's monitor, and
     * getDevices() hands out copies so callers can iterate without the lock.
     */
    private static final LinkedHashMap<String, DlnaDevice> devices = new LinkedHashMap<String, DlnaDevice>();
    private static final DeviceListeners<DlnaDevice> listeners = new DeviceListeners<DlnaDevice>();
    /**
     * Description URLs whose fetch is queued or running, so repeated announcements of one server
     * start only one fetch at a time.
     */
    private static final HashSet<String> pendingLocations = new HashSet<String>();
    /**
     * Set once the saved list has been read. It stays false while no preferences are reachable, so
     * the read is retried on the next access.
     */
    private static boolean loaded;
    private static Context context;
    private static ExecutorService executor;
    /**
     * Volatile because the receiver and timer threads poll it to know when to stop.
     */
    private static volatile boolean running;
    private static DatagramSocket searchSocket;
    private static MulticastSocket notifySocket;
    private static WifiManager.MulticastLock multicastLock;

    /**
     * The system property can replace the default group. A non-multicast value is still used as
     * the M-SEARCH target, but start() then joins no group.
     */
    private static InetAddress ssdpAddress() throws IOException {
        return InetAddress.getByName(System.getProperty("receiver.ssdp.address", "239.255.255.250"));
    }

    /** Starts searching and listening; the servers known from earlier runs are listed offline. */
    public static synchronized void start(Context ctx) {
        // The context is updated even when already running, so prefs() falls back to the latest
        // one.
        context = ctx.getApplicationContext();
        if (running) {
            return;
        }
        // Set before any thread starts, since each of their loops exits as soon as it reads false.
        running = true;
        ensureLoaded();
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                multicastLock = wifi.createMulticastLock(TAG);
                // Not reference counted, so the single release() in stop() drops the lock however
                // often it was acquired.
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (Throwable e) {
            Log.w(TAG, "no multicast lock: " + e);
        }
        try {
            // Unbound socket on an ephemeral port. Servers answer an M-SEARCH by unicast to the
            // sender's port, so the replies arrive on this socket and its own receiver reads them.
            searchSocket = new DatagramSocket();
            startReceiver(searchSocket, "SsdpSearch");
        } catch (IOException e) {
            Log.e(TAG, "cannot open search socket", e);
        }
        try {
            InetAddress group = ssdpAddress();
            MulticastSocket socket = new MulticastSocket(null);
            // Reuse has to be set before bind() so that other sockets on this device can bind the
            // SSDP port too.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(SSDP_PORT));
            if (group.isMulticastAddress()) {
                socket.joinGroup(group);
            }
            notifySocket = socket;
            startReceiver(socket, "SsdpNotify");
        } catch (IOException e) {
            // Searching still finds servers; only their announcements are missed.
            Log.w(TAG, "cannot listen for NOTIFY: " + e);
        }
        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                // Zero makes the first pass search at once. After that a search goes out every
                // SEARCH_INTERVAL_MS, while expiry is checked on every pass.
                long nextSearch = 0;
                while (running) {
                    long now = System.currentTimeMillis();
                    if (now >= nextSearch) {
                        search();
                        nextSearch = now + SEARCH_INTERVAL_MS;
                    }
                    checkExpired();
                    try {
                        Thread.sleep(CHECK_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "SsdpTimer");
        // Daemon threads do not keep the process alive.
        timer.setDaemon(true);
        timer.start();
    }

    /** Stops searching; every server goes offline. */
    public static synchronized void stop() {
        if (!running) {
            return;
        }
        // Cleared first, so the receive loops treat the exceptions caused by closing their sockets
        // as shutdown and do not log them.
        running = false;
        if (searchSocket != null) {
            searchSocket.close();
            searchSocket = null;
        }
        if (notifySocket != null) {
            notifySocket.close();
            notifySocket = null;
        }
        if (multicastLock != null) {
            try {
                multicastLock.release();
            } catch (Throwable e) {
            }
            multicastLock = null;
        }
        // Each server still online gets a removed event; the entries stay in the list.
        for (DlnaDevice device : getDevices()) {
            setOffline(device);
        }
    }

    private static synchronized ExecutorService executor() {
        if (executor == null) {
            // Two daemon threads limit how many descriptions are fetched at once; further tasks
            // wait in the pool's queue.
            executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "DlnaDescription");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return executor;
    }

    private static void startReceiver(final DatagramSocket socket, String name) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One buffer is reused for every datagram. The text is decoded before the next
                // receive() overwrites it, and longer datagrams are cut at 8192 bytes.
                byte[] buffer = new byte[8192];
                while (running && !socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        handleMessage(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                    } catch (Throwable e) {
                        if (running && !socket.isClosed()) {
                            Log.d(TAG, "receive: " + e);
                        }
                    }
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends an M-SEARCH for media servers to the SSDP address. */
    private static void search() {
        DatagramSocket socket = searchSocket;
        if (socket == null) {
            return;
        }
        try {
            InetAddress address = ssdpAddress();
            // MX: 3 lets servers spread their answers over up to three seconds. ST asks only
            // MediaServer devices to reply.
            String message = "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + address.getHostAddress() + ":" + SSDP_PORT + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 3\r\n"
                    + "ST: " + MEDIA_SERVER + "\r\n\r\n";
            byte[] data = message.getBytes("UTF-8");
            // Sent from searchSocket so the unicast responses come back to the receiver that reads
            // it.
            socket.send(new DatagramPacket(data, data.length, address, SSDP_PORT));
        } catch (Throwable e) {
            Log.d(TAG, "search: " + e);
        }
    }

    /** Parses the start line and headers of an SSDP message; header names are lower-cased. */
    static HashMap<String, String> parseHeaders(String message) {
        HashMap<String, String> headers = new HashMap<String, String>();
        // Lines may end in CRLF or in LF alone.
        String[] lines = message.split("\r?\n");
        // The start line is stored under the empty key, e.g. "HTTP/1.1 200 OK" or "NOTIFY *
        // HTTP/1.1". A later header with the same name overwrites an earlier one.
        headers.put("", lines.length > 0 ? lines[0].trim() : "");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Lines without a colon, or that start with one, are skipped. The value keeps any
            // further colons, so "USN: uuid:x::urn:y" yields usn "uuid:x::urn:y".
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US), lines[i].substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /** Handles an M-SEARCH response or a NOTIFY. */
    static void handleMessage(String message) {
        HashMap<String, String> headers = parseHeaders(message);
        String startLine = headers.get("");
        boolean notify = startLine.startsWith("NOTIFY");
        // Anything else, such as an M-SEARCH from another control point, is dropped here.
        if (!notify && !startLine.startsWith("HTTP/")) {
            return;
        }
        String usn = headers.get("usn");
        if (usn == null) {
            return;
        }
        int sep = usn.indexOf("::");
        // The USN part before "::" is the UDN, e.g.
        // "uuid:x::urn:schemas-upnp-org:device:MediaServer:1" gives "uuid:x". A USN without "::"
        // is used whole.
        String uuid = sep >= 0 ? usn.substring(0, sep) : usn;
        DlnaDevice known;
        synchronized (devices) {
            known = devices.get(uuid);
        }
        // A byebye needs no type or location. It marks a known server offline, and one never seen
        // is ignored.
        if (notify && "ssdp:byebye".equals(headers.get("nts"))) {
            if (known != null) {
                setOffline(known);
            }
            return;
        }
        // NOTIFY carries the type in NT, a search response in ST.
        String type = notify ? headers.get("nt") : headers.get("st");
        boolean mediaServer = type != null && type.contains(":device:MediaServer:");
        String location = headers.get("location");
        // Messages of other types still count for a known server, since a server announces its
        // root device and its services under the same UDN.
        if (location == null || (!mediaServer && known == null)) {
            return;
        }
        int maxAge = DEFAULT_MAX_AGE;
        String cacheControl = headers.get("cache-control");
        if (cacheControl != null) {
            // For "no-cache, max-age = 900", the text after the first '=' following "max-age" is
            // trimmed and parsed, giving 900. Any parse failure keeps the default.
            int eq = cacheControl.toLowerCase(Locale.US).indexOf("max-age");
            if (eq >= 0) {
                try {
                    maxAge = Integer.parseInt(cacheControl.substring(cacheControl.indexOf('=', eq) + 1).trim());
                } catch (Throwable e) {
                }
            }
        }
        // An online server at the same location only has its expiry extended. Math.max keeps a
        // later expiry when a shorter max-age arrives, and 1000L keeps the milliseconds in long
        // arithmetic, e.g. 1800 gives now + 1,800,000.
        if (known != null && known.online && location.equals(known.location)) {
            known.expiresAt = Math.max(known.expiresAt, System.currentTimeMillis() + maxAge * 1000L);
            return;
        }
        if (mediaServer || known != null) {
            // A new server, an offline one or one at a changed location gets a fresh description
            // fetch.
            fetchDescriptionAsync(location, maxAge);
        }
    }

    private static void fetchDescriptionAsync(final String location, final int maxAge) {
        synchronized (pendingLocations) {
            // add() returns false when this location is already queued or being fetched, so the
            // duplicate is dropped.
            if (!pendingLocations.add(location)) {
                return;
            }
        }
        executor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchDescription(location, maxAge);
                } catch (Throwable e) {
                    Log.d(TAG, "description " + location + ": " + e);
                } finally {
                    // Removed in finally so that a failed fetch does not block later fetches of
                    // the same URL.
                    synchronized (pendingLocations) {
                        pendingLocations.remove(location);
                    }
                }
            }
        });
    }

    /** Reads the description at location and lists the media server it describes as online. */
    private static void fetchDescription(String location, int maxAge) throws Exception {
        // A description without a MediaServer device, or with an empty UDN, is ignored.
        DlnaDevice parsed = parseDescription(httpGet(location), location);
        if (parsed == null || parsed.getId() == null || parsed.getId().length() == 0) {
            return;
        }
        // An ARP entry for the host replaces the MAC derived from the UDN. When none is found, the
        // UDN value stays.
        String mac = arpLookup(new URL(location).getHost());
        if (mac != null) {
            parsed.wakeupAddress = mac;
        }
        DlnaDevice device;
        boolean changed;
        synchronized (devices) {
            // Loading before the lookup makes a saved entry for this UDN get updated instead of
            // shadowed by the new object.
            ensureLoaded();
            device = devices.get(parsed.getId());
            if (device == null) {
                device = parsed;
                devices.put(device.getId(), device);
            } else {
                // The existing object is updated in place, so references held elsewhere see the
                // new values. A wake-up address is only overwritten by a non-null one.
                device.name = parsed.name;
                device.location = parsed.location;
                device.iconUrl = parsed.iconUrl;
                device.controlUrl = parsed.controlUrl;
                device.serviceType = parsed.serviceType;
                if (parsed.wakeupAddress != null) {
                    device.wakeupAddress = parsed.wakeupAddress;
                }
            }
            // Expiry restarts from now with this fetch's max-age.
            device.expiresAt = System.currentTimeMillis() + maxAge * 1000L;
            changed = !device.online || device != parsed;
            device.online = true;
        }
        // Called after the lock is released; save() reads the whole list again through
        // getDevices().
        save();
        if (changed) {
            listeners.post(device, true);
        }
    }

    private static void setOffline(DlnaDevice device) {
        // Only an online server is switched and reported, so repeated byebyes or expiries send a
        // single removed event.
        if (device.online) {
            device.online = false;
            listeners.post(device, false);
        }
    }

    private static void checkExpired() {
        long now = System.currentTimeMillis();
        for (DlnaDevice device : getDevices()) {
            // Compares in wall-clock milliseconds, the same clock used to set expiresAt.
            if (device.online && device.expiresAt < now) {
                setOffline(device);
            }
        }
    }

    public static DlnaDevice findDevice(String id) {
        synchronized (devices) {
            ensureLoaded();
            // Loads first, so saved servers can be found before start().
            return id != null ? devices.get(id) : null;
        }
    }

    public static Collection<DlnaDevice> getDevices() {
        synchronized (devices) {
            ensureLoaded();
            // A snapshot: later changes to the map do not show in it, but the DlnaDevice objects
            // inside are shared.
            return new ArrayList<DlnaDevice>(devices.values());
        }
    }

    /** Forgets a server; it is listed again if it announces itself again. */
    public static void removeDevice(String id) {
        synchronized (devices) {
            // An unknown id changes nothing in the map; the list is saved either way.
            devices.remove(id);
        }
        save();
    }

    /** Reads the description at source (a description URL) and lists its media server. */
    public static void register(String source) {
        // No announcement supplies a max-age here, so the default applies. The fetch is
        // asynchronous and deduplicated like one started by SSDP.
        fetchDescriptionAsync(source, DEFAULT_MAX_AGE);
    }

    /** The description URL of a known server at this IP address, or null. */
    public static String findLocationForHost(String hostAddress) {
        for (DlnaDevice device : getDevices()) {
            try {
                // Hosts are compared as strings, so the argument must be written as in the stored
                // URL. Locations that do not parse are skipped.
                if (device.location != null && new URL(device.location).getHost().equals(hostAddress)) {
                    return device.location;
                }
            } catch (Throwable e) {
            }
        }
        return null;
    }

    public static void addListener(DeviceListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(DeviceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends a Wake-on-LAN magic packet for the MAC address ("aa:bb:cc:dd:ee:ff" or with '-') to
     * the broadcast address setting, UDP port 9. Runs off the calling thread.
     */
    public static void wakeUp(final String address) {
        if (address == null) {
            Log.w(TAG, "no wake-up address");
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    // Parsed on the worker thread, so a malformed address is only logged and never
                    // thrown to the caller.
                    byte[] packet = magicPacket(address);
                    InetAddress broadcast = InetAddress.getByName(
                            System.getProperty("receiver.broadcast.address", "255.255.255.255"));
                    socket = new DatagramSocket();
                    // Without this flag, sending to a broadcast address is refused.
                    socket.setBroadcast(true);
                    socket.send(new DatagramPacket(packet, packet.length, broadcast, WOL_PORT));
                } catch (Throwable e) {
                    Log.e(TAG, "wake-up " + address, e);
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }, "WakeOnLan");
        thread.setDaemon(true);
        thread.start();
    }

    /** Six 0xFF bytes, then the 6-byte MAC address sixteen times. */
    public static byte[] magicPacket(String mac) {
        // Both separators are removed, so "aa:bb:cc:dd:ee:ff" and "aa-bb-cc-dd-ee-ff" give the
        // same 12 hex digits. Any other length is rejected, and non-hex digits throw
        // NumberFormatException.
        String hex = mac.replace(":", "").replace("-", "");
        if (hex.length() != 12) {
            throw new IllegalArgumentException("bad MAC address: " + mac);
        }
        byte[] macBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            macBytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        // 6 + 16 * 6 = 102 bytes.
        byte[] packet = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++) {
            packet[i] = (byte) 0xff;
        }
        // i takes 6, 12, ... 96, so the MAC is copied sixteen times, filling bytes 6 to 101.
        for (int i = 6; i < packet.length; i += 6) {
            System.arraycopy(macBytes, 0, packet, i, 6);
        }
        return packet;
    }

    /**
     * Reads a device description. Returns the first MediaServer device in it (the root device or
     * an embedded one), with relative URLs resolved against URLBase or the location, or null.
     */
    public static DlnaDevice parseDescription(String xml, String location) throws Exception {
        Document doc = parseXml(xml);
        // URLBase counts only as a direct child of the root element. Without it, relative URLs
        // resolve against the description's own location.
        String base = childText(doc.getDocumentElement(), "URLBase");
        if (base == null || base.length() == 0) {
            base = location;
        }
        // All device elements in document order, in any namespace, so the root device is checked
        // before embedded ones.
        NodeList list = doc.getElementsByTagNameNS("*", "device");
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            String deviceType = childText(element, "deviceType");
            if (deviceType == null || !deviceType.contains(":device:MediaServer:")) {
                continue;
            }
            // A device without a UDN gets a null id, which fetchDescription() rejects.
            DlnaDevice device = new DlnaDevice(childText(element, "UDN"));
            device.name = childText(element, "friendlyName");
            device.location = location;
            Element serviceList = child(element, "serviceList");
            if (serviceList != null) {
                for (Element service : children(serviceList, "service")) {
                    String serviceType = childText(service, "serviceType");
                    // Only the first ContentDirectory service is used.
                    if (serviceType != null && serviceType.contains(":service:ContentDirectory:")) {
                        device.serviceType = serviceType;
                        device.controlUrl = resolve(base, childText(service, "controlURL"));
                        break;
                    }
                }
            }
            Element iconList = child(element, "iconList");
            if (iconList != null) {
                // Starting at -1 lets even an icon with a missing or unparsable width (read as 0)
                // be chosen. Only PNG or JPEG icons count, and a later icon must be strictly wider
                // to win, e.g. widths 48, 120, 120 keep the first 120.
                int bestWidth = -1;
                for (Element icon : children(iconList, "icon")) {
                    String mime = childText(icon, "mimetype");
                    int width = 0;
                    try {
                        width = Integer.parseInt(childText(icon, "width"));
                    } catch (Throwable e) {
                    }
                    if (mime != null && (mime.contains("png") || mime.contains("jpeg")) && width > bestWidth) {
                        bestWidth = width;
                        device.iconUrl = resolve(base, childText(icon, "url"));
                    }
                }
            }
            // Derived from the UDN; fetchDescription() may replace it with an ARP result.
            device.wakeupAddress = macFromUdn(device.getId());
            return device;
        }
        return null;
    }

    /**
     * The node of a time-based (version 1) UUID is the host's MAC address, unless its multicast
     * bit marks it as a random node.
     */
    static String macFromUdn(String udn) {
        if (udn == null) {
            return null;
        }
        // "uuid:aaaaaaaa-bbbb-1ccc-8ddd-0a1b2c3d4e5f" passes: the third group starts with '1' and
        // the node has 12 digits. 0x0a has its low bit clear, so the result is
        // "0a:1b:2c:3d:4e:5f". A node starting "0b" would return null.
        String uuid = udn.startsWith("uuid:") ? udn.substring(5) : udn;
        String[] parts = uuid.split("-");
        if (parts.length != 5 || parts[2].length() != 4 || parts[2].charAt(0) != '1' || parts[4].length() != 12) {
            return null;
        }
        try {
            // Low bit of the node's first byte.
            if ((Integer.parseInt(parts[4].substring(0, 2), 16) & 1) != 0) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                mac.append(':');
            }
            mac.append(parts[4].substring(i, i + 2).toLowerCase(Locale.US));
        }
        return mac.toString();
    }

    /** The MAC address of an IP address from the kernel's ARP table, where it can be read. */
    private static String arpLookup(String ip) {
        BufferedReader reader = null;
        try {
            // In each row the IP address is the first field and the hardware address the fourth.
            // Rows that do not match, the header line included, are skipped, and any read error
            // yields null.
            reader = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 4 && fields[0].equals(ip) && fields[3].matches("[0-9a-fA-F:]{17}")
                        && !fields[3].equals("00:00:00:00:00:00")) {
                    return fields[3].toLowerCase(Locale.US);
                }
            }
        } catch (Throwable e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    static String resolve(String base, String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        try {
            // An absolute url stays as it is, while a relative "ctl" against ".../dev/desc.xml"
            // becomes ".../dev/ctl". If no URL can be formed, url comes back unchanged.
            return new URL(new URL(base), url).toString();
        } catch (Throwable e) {
            return url;
        }
    }

    public static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives elements a local name, so lookups by plain name work whatever
        // namespace the description declares.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    public static String localName(org.w3c.dom.Node node) {
        String name = node.getLocalName();
        // Nodes built without namespace support have no local name, so the node name is used
        // instead.
        return name != null ? name : node.getNodeName();
    }

    static ArrayList<Element> children(Element parent, String name) {
        ArrayList<Element> result = new ArrayList<Element>();
        // Only direct children are scanned, not deeper descendants.
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName(n).equals(name)) {
                result.add((Element) n);
            }
        }
        return result;
    }

    static Element child(Element parent, String name) {
        ArrayList<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    static String childText(Element parent, String name) {
        Element element = child(parent, name);
        // Text of the first matching child, trimmed; null when there is none.
        return element != null ? element.getTextContent().trim() : null;
    }

    public static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The 5-second connect and 10-second read limits keep an unresponsive server from tying up
        // one of the two fetch threads for long.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try {
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /** The rest of the stream as UTF-8 text ("" for no stream); closes it. */
    public static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read() returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static SharedPreferences prefs() {
        // The running application first: a context kept from an earlier start may be stale.
        Context ctx = VeldeRexAppImpl.getInstance() != null ? VeldeRexAppImpl.getInstance() : context;
        return ctx != null ? ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }

    /** Lists the servers kept from earlier runs, offline. */
    private static void ensureLoaded() {
        synchronized (devices) {
            if (loaded) {
                return;
            }
            SharedPreferences prefs = prefs();
            if (prefs == null) {
                // Nothing is marked loaded when no preferences are reachable, so a later call
                // retries.
                return;
            }
            loaded = true;
            try {
                // Read with the keys save() writes. A bad entry stops the read, and the entries
                // read before it are kept.
                JSONArray array = new JSONArray(prefs.getString(KEY_DEVICES, "[]"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    DlnaDevice device = new DlnaDevice(o.getString("id"));
                    device.name = o.optString("name", null);
                    device.location = o.optString("location", null);
                    device.iconUrl = o.optString("icon", null);
                    device.controlUrl = o.optString("control", null);
                    device.serviceType = o.optString("service", null);
                    device.wakeupAddress = o.optString("wakeup", null);
                    // A server already found live before the load keeps its live entry.
                    if (!devices.containsKey(device.getId())) {
                        devices.put(device.getId(), device);
                    }
                }
            } catch (Throwable e) {
                Log.w(TAG, "cannot read saved devices: " + e);
            }
        }
    }

    private static void save() {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        // The whole list is written each time, as one JSON array string.
        JSONArray array = new JSONArray();
        try {
            for (DlnaDevice device : getDevices()) {
                JSONObject o = new JSONObject();
                o.put("id", device.getId());
                o.put("name", device.name);
                o.put("location", device.location);
                o.put("icon", device.iconUrl);
                o.put("control", device.controlUrl);
                o.put("service", device.serviceType);
                o.put("wakeup", device.wakeupAddress);
                array.put(o);
            }
        } catch (Throwable e) {
            Log.w(TAG, "cannot save devices: " + e);
            return;
        }
        // apply() writes in the background without blocking the caller.
        prefs.edit().putString(KEY_DEVICES, array.toString()).apply();
    }
}
