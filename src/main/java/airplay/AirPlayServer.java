/*
 * Runs the HTTP control server for a video and photo sender and announces it over mDNS. start()
 * opens the TcpServer, which hands each connection to serve(), and registers the service on a
 * separate thread. serve() reads requests, binds the connection to a session keyed by the
 * session-id header or the remote address, applies the security mode, and then either dispatches
 * to handle() or turns the connection into the reverse channel that sendEvent() writes to. The
 * sessions map and each Session's sockets, connection count and reverse stream are shared by
 * connection, linger and caller threads, and are only touched under the map's monitor. A session
 * ends through end(), which runs its body once no matter how many of close(), detach() and the
 * linger thread reach it.
 */
package airplay;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jmdns.ServiceInfo;

import net.MdnsAnnouncer;
import net.TcpServer;
import util.NetworkUtils;

/**
 * The AirPlay video and photo control channel: HTTP on TCP 7000 (play, scrub, rate, volume, stop,
 * photo, playback-info, server-info, reverse), announced as _airplay._tcp. Each sender (its
 * X-Apple-Session-ID, else its address) is one session with one context id; its requests run on
 * the connection's own thread, so the Callback is never called on the main thread.
 */
final class AirPlayServer {
    private static final String TAG = "AirPlayServer";

    /**
     * Used both for the listening socket and for the port in the mDNS service record, so changing
     * it moves both together.
     */
    static final int PORT = 7000;
    static final String REALM = "AirPlay";
    /**
     * The same value goes into the TXT record as hex text ("0x1B") and into server-info as a plain
     * integer (27).
     */
    private static final int FEATURES = 0x1B; // video, photo, video volume control, HTTP live streams
    private static final String MODEL = "AppleTV2,1";
    private static final String SOURCE_VERSION = "130.14";

    /**
     * authorized() treats any mode other than NONE and PASSWORD as the onscreen code mode, while
     * announce() only sets its flag for PASSCODE exactly.
     */
    static final int SECURITY_NONE = 0;
    static final int SECURITY_PASSCODE = 1;
    static final int SECURITY_PASSWORD = 2;

    /**
     * A shown code is accepted for 30000 ms after showPasscode() sets it; currentPasscode() then
     * drops it, so the next refused request shows a fresh one.
     */
    private static final long PASSCODE_LIFETIME_MS = 30000;
    /** How long a session outlives its last connection. */
    static final long SESSION_LINGER_MS = 10000;

    /** One sender: its connections and what it has started. */
    private final class Session {
        /**
         * id comes from MirrorSession.nextSessionId() and names the session in every handler and
         * MirrorSession call; key is its entry in the sessions map.
         */
        final long id;
        final String key;
        /**
         * sockets holds the currently open connections; connections counts every attach and is
         * never lowered, so detach's linger thread can tell that a connection arrived while it
         * waited.
         */
        final List<Socket> sockets = new ArrayList<>();
        int connections;
        /**
         * Record whether onVideoStart or onPhotoStart has been sent, so end() sends only the
         * matching stop calls.
         */
        boolean videoStarted;
        boolean photoStarted;
        String uuid;
        /**
         * The cached file now on screen; each new photo replaces it and deletes the old one, and
         * end() deletes the last.
         */
        File photo;
        /**
         * Output stream of the reverse connection, set in serve() and cleared in detach();
         * sendEvent() writes events to it.
         */
        OutputStream reverse;

        Session(long id, String key) {
            this.id = id;
            this.key = key;
        }
    }

    private final MirrorSession.Callback handler;
    private final InetAddress address;
    private final Context context;
    private final String deviceName;
    private final int securityMode;
    private final String password;

    /**
     * Keyed by Session.key; every access to it and to a Session's sockets, connections and reverse
     * happens while holding its monitor.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * Every nonce sent by challenge(); checkDigest() accepts a response only for a nonce found
     * here.
     */
    private final Set<String> nonces = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Remote IP addresses that once gave the right onscreen code; they skip the check for as long
     * as this object lives.
     */
    private final Set<String> pairedSenders = Collections.synchronizedSet(new HashSet<String>());
    private final SecureRandom random = new SecureRandom();
    /**
     * Guarded by this; makes each cached photo file name distinct across all sessions.
     */
    private int photoCounter;

    /**
     * Both guarded by this; passcode is null whenever no code is on screen.
     */
    private String passcode;
    private long passcodeShownAt;

    /**
     * serve is the handler the TcpServer runs for each accepted connection.
     */
    private final TcpServer server = new TcpServer(TAG, "AirPlay", this::serve);
    /**
     * Volatile because connection threads, linger threads and the mDNS running check all read it
     * without a lock.
     */
    private volatile boolean running;
    private final MdnsAnnouncer mdns = new MdnsAnnouncer(TAG, this);

    AirPlayServer(MirrorSession.Callback handler, InetAddress address, Context context, String deviceName,
                  int securityMode, String password) {
        this.handler = handler;
        // This address feeds both the mDNS registration and the device id, so a null argument
        // falls back to the local address.
        this.address = address != null ? address : NetworkUtils.getLocalInetAddress();
        this.context = context;
        // A null or empty name falls back to the device model name.
        this.deviceName = TextUtils.isEmpty(deviceName) ? Build.MODEL : deviceName;
        this.securityMode = securityMode;
        this.password = password;
    }

    // ============================================================ lifecycle

    void start() throws IOException {
        // Set before the server starts so the first connection's loop in serve() does not exit at
        // once.
        running = true;
        server.start(new InetSocketAddress(PORT));
        // Registration runs on its own thread so start() returns without waiting for mDNS.
        Thread announcer = new Thread(new Runnable() {
            @Override
            public void run() {
                announce();
            }
        }, "AirPlay-mdns");
        announcer.start();
        Log.i(TAG, "listening on port " + PORT);
    }

    void stop() {
        // Cleared first so serve loops end, detach() ends sessions at once instead of lingering,
        // and errors from the closing sockets are not logged.
        running = false;
        server.stop();
        // Sessions are copied under the lock and closed outside it, because close() reaches end(),
        // which takes the lock itself and calls handler callbacks.
        List<Session> open;
        synchronized (sessions) {
            open = new ArrayList<>(sessions.values());
        }
        for (Session session : open) {
            close(session);
        }
        mdns.close("AirPlay-mdns-close");
        Log.i(TAG, "stopped");
    }

    private void announce() {
        try {
            // With mDNS off the server still serves on its port but is not announced.
            if (!mdns.enabled()) {
                return;
            }
            // A LinkedHashMap keeps the TXT keys in the order they are put.
            Map<String, String> txt = new LinkedHashMap<>();
            txt.put("deviceid", deviceId());
            txt.put("features", String.format("0x%X", FEATURES));
            txt.put("model", MODEL);
            txt.put("srcvers", SOURCE_VERSION);
            txt.put("vv", "1");
            if (securityMode == SECURITY_PASSCODE) {
                txt.put("flags", "0x4");
            }
            // An empty password means no password check in authorized(), so the pw flag is only
            // advertised when one is set.
            if (securityMode == SECURITY_PASSWORD && !TextUtils.isEmpty(password)) {
                txt.put("pw", "1");
            }
            // The lambda lets the registration see whether the server is still running.
            mdns.register(address, deviceName, ServiceInfo.create("_airplay._tcp.local.", deviceName, PORT, 0, 0, txt),
                    () -> running);
            Log.i(TAG, "announced " + deviceName + " on " + address);
        } catch (Throwable e) {
            Log.e(TAG, "mDNS announcement failed", e);
        }
    }

    private String deviceId() {
        return deviceId(address);
    }

    /** The interface's hardware address, or one made from the IP address when it has none. */
    static String deviceId(InetAddress address) {
        byte[] mac = null;
        try {
            NetworkInterface nif = NetworkInterface.getByInetAddress(address);
            if (nif != null) {
                mac = nif.getHardwareAddress();
            }
        } catch (SocketException e) {
            Log.d(TAG, "", e);
        }
        if (mac == null || mac.length != 6) {
            // A null address gives four zero bytes; an address other than four bytes still uses
            // its first four.
            byte[] ip = address != null ? address.getAddress() : new byte[4];
            mac = new byte[] {0x02, 0x00, ip[0], ip[1], ip[2], ip[3]};
        }
        StringBuilder id = new StringBuilder();
        for (byte b : mac) {
            if (id.length() > 0) {
                id.append(':');
            }
            // Each byte becomes two uppercase hex digits, and colons go between bytes only.
            id.append(String.format("%02X", b & 0xff));
        }
        return id.toString();
    }

    // ============================================================ HTTP

    static final class Request {
        /**
         * method, uri and path come from the request line; query holds the decoded parameters of
         * the uri.
         */
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        String uri;
        Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        /**
         * Header names are stored lower-cased by readRequest, so lookups here ignore case.
         */
        String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }
    }

    /** Reads one request; null at the end of the stream. */
    static Request readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        // Blank lines before the request line are skipped, such as a stray line break after a
        // previous body.
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        // Split on single spaces; anything after the uri, such as the protocol version, is
        // ignored.
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + line);
        }
        Request request = new Request();
        request.method = parts[0];
        request.uri = parts[1];
        int q = request.uri.indexOf('?');
        // The path excludes the query, so "/scrub?position=12.5" dispatches on "/scrub".
        request.path = q >= 0 ? request.uri.substring(0, q) : request.uri;
        if (q >= 0) {
            for (String pair : request.uri.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without '=' or with an empty name are dropped; a repeated name keeps its
                // last value; "position=12.5" stores position "12.5".
                if (eq > 0) {
                    request.query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        // Headers are read up to the empty line; a line without a colon is skipped and a repeated
        // header keeps its last value.
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        // Without Content-Length the body stays empty; a non-numeric length throws
        // NumberFormatException, which serve() logs before closing the connection.
        String length = request.header("Content-Length");
        if (length != null) {
            int n = Integer.parseInt(length.trim());
            byte[] body = new byte[n];
            int read = 0;
            // read may return fewer bytes than asked, so it loops until n bytes arrive; end of
            // stream first raises IOException.
            while (read < n) {
                int r = in.read(body, read, n - read);
                if (r < 0) {
                    throw new IOException("body cut short");
                }
                read += r;
            }
            request.body = body;
        }
        return request;
    }

    /**
     * Reads byte by byte, drops every CR and stops at LF, so both CRLF and bare LF endings work;
     * serve() buffers the stream underneath.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        // null only when the stream ends before any byte; a last line without LF is still
        // returned.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        // Bytes are decoded only once the whole line is collected, so multi-byte UTF-8 characters
        // are not split.
        return line.toString("UTF-8");
    }

    /** "Key: value" lines of a text/parameters body. */
    static Map<String, String> parseParameters(byte[] body) {
        Map<String, String> params = new HashMap<>();
        // Lines end in LF or CRLF and split at their first colon, so a value that itself holds
        // colons stays whole; "Start-Position: 0.5" gives Start-Position "0.5".
        for (String line : new String(body, StandardCharsets.UTF_8).split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                params.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return params;
    }

    private static void respond(OutputStream out, int status, String reason, Map<String, String> headers,
                                String contentType, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder();
        // The status line and headers are built as one string and written before the body.
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        head.append("Date: ").append(new java.util.Date().toString()).append("\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
        }
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        // Content-Length is always sent, 0 without a body, so the sender knows where each response
        // ends on a kept-open connection.
        head.append("Content-Length: ").append(body != null ? body.length : 0).append("\r\n\r\n");
        // Writes lock the stream, the same lock sendEvent() takes on a reverse stream, so writes
        // from different threads do not interleave.
        synchronized (out) {
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                out.write(body);
            }
            out.flush();
        }
    }

    static void respond(OutputStream out, int status, String reason) throws IOException {
        respond(out, status, reason, null, null, null);
    }

    // ============================================================ connections

    private void serve(Socket socket) {
        // The session is bound on the first request and kept for every later request on this
        // connection.
        Session session = null;
        boolean reverse = false;
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String remote = socket.getInetAddress().getHostAddress();
            Request request;
            // The loop ends at end of stream, when running is cleared, or on an exception.
            while (running && (request = readRequest(in)) != null) {
                // Only the first request attaches; later requests on the same connection stay with
                // that session whatever their session header says.
                if (session == null) {
                    session = attach(request, remote, socket);
                }
                // A refused request has already been answered 401, and the connection stays open
                // so the sender can retry with credentials.
                if (!authorized(request, remote, out)) {
                    continue;
                }
                // After the 101 reply this connection carries events from receiver to sender; this
                // thread only drains the sender's replies until it closes, then leaves the loop.
                if (request.method.equals("POST") && request.path.equals("/reverse")) {
                    Map<String, String> headers = new LinkedHashMap<>();
                    headers.put("Upgrade", "PTTH/1.0");
                    headers.put("Connection", "Upgrade");
                    respond(out, 101, "Switching Protocols", headers, null, null);
                    // Set under the map's lock because sendEvent() reads it under the same lock
                    // from other threads.
                    synchronized (sessions) {
                        session.reverse = out;
                    }
                    // Tells detach() to clear session.reverse when this connection closes.
                    reverse = true;
                    // the sender reads events from here on; its replies are drained below
                    while (in.read() != -1) {
                        // ignore
                    }
                    break;
                }
                handle(session, request, out);
            }
        } catch (IOException e) {
            // Only logged while running, since stop() closing the sockets makes these errors
            // expected.
            if (running) {
                Log.d(TAG, "connection " + socket.getRemoteSocketAddress() + ": " + e);
            }
        } catch (Throwable e) {
            // Other failures, such as a runtime exception from a handler callback, are logged, and
            // the finally block still cleans up.
            Log.e(TAG, "", e);
        } finally {
            closeQuietly(socket);
            if (session != null) {
                // session is null only when the connection ended or failed before its first
                // request.
                detach(session, socket, reverse);
            }
        }
    }

    private Session attach(Request request, String remote, Socket socket) {
        // Connections that share the session-id header share one session; without it every
        // connection from one address does.
        String key = request.header("X-Apple-Session-ID");
        if (TextUtils.isEmpty(key)) {
            key = remote;
        }
        boolean opened = false;
        Session session;
        synchronized (sessions) {
            session = sessions.get(key);
            if (session == null) {
                // opened is noted so openSession() is called after the lock is released.
                session = new Session(MirrorSession.nextSessionId(), key);
                sessions.put(key, session);
                opened = true;
            }
            session.sockets.add(socket);
            // Raised on every attach and never lowered; detach() compares it to see whether a new
            // connection came during the linger.
            session.connections++;
        }
        if (opened) {
            final Session s = session;
            // The Runnable handed to openSession() closes this session and so ends it.
            MirrorSession.openSession(session.id, MirrorSession.KIND_MEDIA, new Runnable() {
                @Override
                public void run() {
                    close(s);
                }
            });
        }
        return session;
    }

    /** Drops all of a session's connections and ends it. */
    private void close(Session session) {
        // Copied under the lock, closed outside it.
        List<Socket> open;
        synchronized (sessions) {
            open = new ArrayList<>(session.sockets);
        }
        for (Socket socket : open) {
            // Closing makes each connection's blocked read fail; their detach() calls then find
            // the session gone from the map, or reach end(), which does nothing a second time.
            closeQuietly(socket);
        }
        // end() is called directly so the session ends even when no connection thread is left to
        // detach.
        end(session);
    }

    /**
     * A connection closed. When it was the session's last one the session ends, after a short
     * wait while the server runs, unless a connection of it came meanwhile: a sender that sends
     * each request on a new connection (or reconnects) keeps its session.
     */
    private void detach(final Session session, Socket socket, boolean reverse) {
        boolean last;
        final int connections;
        synchronized (sessions) {
            // The count at this moment is what the linger thread later compares against.
            connections = session.connections;
            session.sockets.remove(socket);
            if (reverse) {
                session.reverse = null;
            }
            // Last only when no connection remains and the map still holds this very session, not
            // one already ended or replaced.
            last = session.sockets.isEmpty() && sessions.get(session.key) == session;
        }
        if (!last) {
            return;
        }
        // While stopping there is no wait: the session ends at once.
        if (!running) {
            end(session);
            return;
        }
        // A sender that closes after each request and reconnects within 10000 ms keeps its
        // session: its new attach raises connections, say from 3 to 4, and the check below
        // returns.
        Thread linger = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(SESSION_LINGER_MS);
                } catch (InterruptedException e) {
                    // end it now
                }
                synchronized (sessions) {
                    // A socket still open, or any attach since detach(), means that connection's
                    // own detach() decides when to end.
                    if (!session.sockets.isEmpty() || session.connections != connections) {
                        return;
                    }
                }
                end(session);
            }
        }, "AirPlay-linger-" + session.id);
        // Daemon so a pending linger does not keep the process alive.
        linger.setDaemon(true);
        linger.start();
    }

    /** Ends the session once: its players and photo screen close. */
    private void end(Session session) {
        // Checking and removing under the lock makes the rest of end() run only once per session.
        synchronized (sessions) {
            if (sessions.get(session.key) != session) {
                return;
            }
            sessions.remove(session.key);
        }
        try {
            if (session.videoStarted) {
                handler.onVideoStop(session.id);
            }
            if (session.photoStarted) {
                handler.onPhotoStop(session.id);
            }
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
        if (session.photo != null) {
            session.photo.delete();
        }
        MirrorSession.closeSession(session.id);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    // ============================================================ security

    /**
     * Applies the security mode: none; password (HTTP digest with the password from the
     * settings); onscreen code (HTTP digest with a 4-digit code that a refused request shows on
     * the screen). A refused request is answered 401 here.
     */
    private boolean authorized(Request request, String remote, OutputStream out) throws IOException {
        // server-info is answered in every mode, so a sender can read the device details before it
        // authenticates.
        if (securityMode == SECURITY_NONE || request.path.equals("/server-info")) {
            return true;
        }
        if (securityMode == SECURITY_PASSWORD) {
            // With no password set, password mode lets every request through.
            if (TextUtils.isEmpty(password) || checkDigest(request, password)) {
                return true;
            }
            challenge(out);
            return false;
        }
        // onscreen code: a sender that gave the code once stays paired while the server runs
        if (pairedSenders.contains(remote)) {
            return true;
        }
        String code = currentPasscode();
        // An expired code reads as null here, so the request is refused and a fresh code is shown.
        if (code != null && checkDigest(request, code)) {
            pairedSenders.add(remote);
            synchronized (this) {
                // The code is cleared after one successful use, and the hide callback takes it off
                // the screen.
                passcode = null;
            }
            handler.onHidePasscode();
            return true;
        }
        // showPasscode() keeps a code that is still valid, so repeated refusals show the same code
        // rather than new ones.
        showPasscode();
        challenge(out);
        return false;
    }

    private synchronized String currentPasscode() {
        // Expiry is lazy: a code shown at 0 ms is still valid on a call at 30000 ms and cleared on
        // one at 30001 ms.
        if (passcode != null && System.currentTimeMillis() - passcodeShownAt > PASSCODE_LIFETIME_MS) {
            passcode = null;
        }
        return passcode;
    }

    /** Shows a new code unless one is still on the screen. */
    private void showPasscode() {
        String code;
        synchronized (this) {
            // The nested call takes the same monitor, which Java allows since it is reentrant.
            if (currentPasscode() != null) {
                return;
            }
            // nextInt(10000) gives 0 to 9999, padded to four digits: 42 becomes "0042".
            passcode = String.format(Locale.US, "%04d", random.nextInt(10000));
            passcodeShownAt = System.currentTimeMillis();
            code = passcode;
        }
        // The callback runs outside the lock.
        handler.onShowPasscode(code);
    }

    private void challenge(OutputStream out) throws IOException {
        // Sixteen random bytes give a 32-character hex nonce.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String nonce = hex(bytes);
        // Remembered so checkDigest() accepts responses computed with it.
        nonces.add(nonce);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"");
        respond(out, 401, "Unauthorized", headers, null, null);
    }

    /** Checks an "Authorization: Digest ..." header against the secret (any user name). */
    private boolean checkDigest(Request request, String secret) {
        String header = request.header("Authorization");
        // The scheme prefix "Digest " is matched ignoring case before the fields are parsed.
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) {
            return false;
        }
        Map<String, String> fields = parseAuthFields(header.substring(7));
        String nonce = fields.get("nonce");
        String response = fields.get("response");
        // The nonce must be one this server issued through challenge().
        if (nonce == null || response == null || !nonces.contains(nonce)) {
            return false;
        }
        // A missing username counts as empty, a missing realm as REALM and a missing uri as the
        // request uri; then HA1 = MD5(user:realm:secret) and HA2 = MD5(method:uri).
        String user = fields.containsKey("username") ? fields.get("username") : "";
        String realm = fields.containsKey("realm") ? fields.get("realm") : REALM;
        String uri = fields.containsKey("uri") ? fields.get("uri") : request.uri;
        String ha1 = md5(user + ":" + realm + ":" + secret);
        String ha2 = md5(request.method + ":" + uri);
        String expected;
        // With qop the nc, cnonce and qop fields join the hash; a missing nc or cnonce is
        // concatenated as the text "null".
        if (fields.containsKey("qop")) {
            expected = md5(ha1 + ":" + nonce + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":" + fields.get("qop") + ":" + ha2);
        } else {
            expected = md5(ha1 + ":" + nonce + ":" + ha2);
        }
        // Hex digests are compared ignoring case, so uppercase responses match.
        return expected.equalsIgnoreCase(response);
    }

    /**
     * Parses comma-separated name=value pairs: username="a", nonce="n1", nc=00000001 gives
     * username a, nonce n1, nc 00000001, with names lower-cased.
     */
    static Map<String, String> parseAuthFields(String text) {
        Map<String, String> fields = new HashMap<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            // Spaces and commas between fields are skipped.
            while (i < n && (text.charAt(i) == ' ' || text.charAt(i) == ',')) {
                i++;
            }
            int eq = text.indexOf('=', i);
            // Trailing text without '=' ends parsing.
            if (eq < 0) {
                break;
            }
            String name = text.substring(i, eq).trim().toLowerCase(Locale.US);
            i = eq + 1;
            String value;
            if (i < n && text.charAt(i) == '"') {
                // A quoted value may hold commas and runs to the next quote, or to the end when
                // the quote is never closed.
                int end = text.indexOf('"', i + 1);
                if (end < 0) {
                    end = n;
                }
                value = text.substring(i + 1, end);
                i = end + 1;
            } else {
                // An unquoted value runs to the next comma and is trimmed.
                int end = text.indexOf(',', i);
                if (end < 0) {
                    end = n;
                }
                value = text.substring(i, end).trim();
                i = end;
            }
            fields.put(name, value);
        }
        return fields;
    }

    /**
     * Returns the MD5 of the UTF-8 text as lowercase hex; a missing algorithm surfaces as
     * IllegalStateException.
     */
    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two lowercase hex digits per byte.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ============================================================ requests

    private void handle(Session session, Request request, OutputStream out) throws IOException {
        String method = request.method;
        String path = request.path;
        long id = session.id;
        if (method.equals("GET") && path.equals("/server-info")) {
            respond(out, 200, "OK", null, "text/x-apple-plist+xml", serverInfo().getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("POST") && path.equals("/play")) {
            play(session, request, out);
        } else if (path.equals("/scrub")) {
            if (method.equals("POST")) {
                // A missing or non-numeric position is answered 400 without calling the handler.
                Float position = floatParam(request.query.get("position"));
                if (position == null) {
                    respond(out, 400, "Bad Request");
                    return;
                }
                handler.onSeek(id, position);
                respond(out, 200, "OK");
            } else {
                // getPlaybackInfo puts position at index 2 and duration at index 3; with no info
                // both read 0, and Locale.US keeps the decimal point, e.g. "position: 30.500000".
                float[] info = MirrorSession.getPlaybackInfo(id);
                float duration = info != null ? info[3] : 0;
                float position = info != null ? info[2] : 0;
                String body = String.format(Locale.US, "duration: %.6f\r\nposition: %.6f\r\n", duration, position);
                respond(out, 200, "OK", null, "text/parameters", body.getBytes(StandardCharsets.UTF_8));
            }
        } else if (method.equals("POST") && path.equals("/rate")) {
            Float rate = floatParam(request.query.get("value"));
            if (rate == null) {
                respond(out, 400, "Bad Request");
                return;
            }
            // Any positive rate maps to 1 and zero or negative to 0: 0.5 plays, 0 pauses.
            handler.onPlaybackStateChanged(id, rate > 0 ? 1 : 0);
            respond(out, 200, "OK");
        } else if (method.equals("POST") && path.equals("/volume")) {
            Float volume = floatParam(request.query.get("volume"));
            if (volume == null) {
                respond(out, 400, "Bad Request");
                return;
            }
            // Clamped to 0..1: 1.5 becomes 1 and -0.2 becomes 0.
            handler.onVolume(id, Math.max(0f, Math.min(1f, volume)));
            respond(out, 200, "OK");
        } else if (method.equals("POST") && path.equals("/stop")) {
            handler.onStop(id);
            respond(out, 200, "OK");
        } else if (method.equals("PUT") && path.equals("/photo")) {
            photo(session, request, out);
        } else if (method.equals("GET") && path.equals("/playback-info")) {
            respond(out, 200, "OK", null, "text/x-apple-plist+xml", playbackInfo(id).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.equals("/stream.xml")) {
            respond(out, 200, "OK", null, "text/x-apple-plist+xml", streamInfo().getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("POST") && path.equals("/pair-pin-start")) {
            // In other modes the request is simply answered 200.
            if (securityMode == SECURITY_PASSCODE) {
                showPasscode();
            }
            respond(out, 200, "OK");
        } else {
            respond(out, 404, "Not Found");
        }
    }

    /**
     * Returns null for a missing or unparsable value; surrounding spaces are trimmed, so " 2.5 "
     * gives 2.5.
     */
    private static Float floatParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The play request's Content-Location, Start-Position and uuid (text/parameters or binary plist). */
    static Map<String, String> parsePlayBody(Request request) {
        Map<String, String> params = new HashMap<>();
        String type = request.header("Content-Type");
        // A body counts as binary when it starts with the eight bytes "bplist00" or the content
        // type mentions binary-plist.
        boolean binary = request.body.length >= 8
                && new String(request.body, 0, 8, StandardCharsets.US_ASCII).equals("bplist00");
        if (binary || (type != null && type.contains("binary-plist"))) {
            // A parse failure throws, and play() turns it into a 400.
            Object plist = Plist.parseBinary(request.body);
            if (plist instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) plist).entrySet()) {
                    // Only string and number values are kept, as text, so a Start-Position of 0.25
                    // becomes "0.25"; nested, boolean and other values are dropped.
                    if (entry.getValue() instanceof String || entry.getValue() instanceof Number) {
                        params.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                    }
                }
            }
        } else {
            params.putAll(parseParameters(request.body));
        }
        return params;
    }

    private void play(Session session, Request request, OutputStream out) throws IOException {
        Map<String, String> params;
        try {
            params = parsePlayBody(request);
        } catch (RuntimeException e) {
            respond(out, 400, "Bad Request");
            return;
        }
        String location = params.get("Content-Location");
        if (TextUtils.isEmpty(location)) {
            respond(out, 400, "Bad Request");
            return;
        }
        // A missing or unparsable start position plays from 0.
        Float start = floatParam(params.get("Start-Position"));
        // Without a uuid the session key stands in for it.
        String uuid = params.containsKey("uuid") ? params.get("uuid") : session.key;
        // Video turned off in the app settings, or refused by the handler, gives 403 before any
        // session state changes.
        if (!com.velderex.receiver.app.VeldeRexAppImpl.getInstance().getPrefs().isVideoEnabled()
                || !handler.isRequestAllowed(location, uuid)) {
            respond(out, 403, "Forbidden");
            return;
        }
        session.uuid = uuid;
        // onVideoStart is sent once per session; later play requests only call onPlayVideo.
        if (!session.videoStarted) {
            session.videoStarted = true;
            handler.onVideoStart(session.id, location, uuid);
        }
        // The state is set to loading first, so playback-info reports loading until the state
        // changes.
        MirrorSession.setState(session.id, MirrorSession.STATE_LOADING, false);
        handler.onPlayVideo(session.id, location, start != null ? start : 0f, uuid, null);
        respond(out, 200, "OK");
    }

    private void photo(Session session, Request request, OutputStream out) throws IOException {
        if (request.body.length == 0) {
            respond(out, 400, "Bad Request");
            return;
        }
        String assetKey = request.header("X-Apple-AssetKey");
        // The asset key header names the photo when present, else the session key does.
        String uuid = assetKey != null ? assetKey : session.key;
        File dir = new File(context.getCacheDir(), "airplay");
        // If the directory cannot be made, opening the file throws IOException, which ends the
        // connection in serve().
        dir.mkdirs();
        File file;
        synchronized (this) {
            // For session 7 and the third photo saved by this server the name is photo-7-3.jpg;
            // the counter is shared by every session.
            file = new File(dir, "photo-" + session.id + "-" + (++photoCounter) + ".jpg");
        }
        // The file is written before the permission check because isRequestAllowed() is given its
        // path; a refused photo's file is deleted.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(request.body);
        }
        if (!com.velderex.receiver.app.VeldeRexAppImpl.getInstance().getPrefs().isPhotoEnabled()
                || !handler.isRequestAllowed(file.getAbsolutePath(), uuid)) {
            file.delete();
            respond(out, 403, "Forbidden");
            return;
        }
        File previous = session.photo;
        session.photo = file;
        if (!session.photoStarted) {
            session.photoStarted = true;
            handler.onPhotoStart(session.id, file.getAbsolutePath(), uuid);
        }
        handler.onShowPhoto(session.id, file.getAbsolutePath(), uuid);
        // The previous file is deleted only after onShowPhoto returns.
        if (previous != null) {
            previous.delete();
        }
        respond(out, 200, "OK");
    }

    private String serverInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("deviceid", deviceId());
        info.put("features", FEATURES);
        info.put("model", MODEL);
        info.put("protovers", "1.0");
        info.put("srcvers", SOURCE_VERSION);
        info.put("name", deviceName);
        return Plist.toXml(info);
    }

    /** The mirroring parameters a sender asks before it mirrors: the picture size from the settings. */
    private static String streamInfo() {
        // getResolution fills size[0] with the width and size[1] with the height.
        int[] size = new int[2];
        app.core.AppSettings prefs = com.velderex.receiver.app.VeldeRexAppImpl.getInstance().getPrefs();
        prefs.getResolution(size);
        Map<String, Object> dict = new LinkedHashMap<>();
        dict.put("height", size[1]);
        // Overscanned is reported when either direction has a non-zero overscan.
        dict.put("overscanned", prefs.getHorizontalOverscan() != 0 || prefs.getVerticalOverscan() != 0);
        // The value is a frame period in seconds: 1/30 ≈ 0.0333 with forced 30 fps, else 1/60.
        dict.put("refreshRate", prefs.isForce30Fps() ? 1.0 / 30 : 1.0 / 60);
        dict.put("version", SOURCE_VERSION);
        dict.put("width", size[0]);
        return Plist.toXml(dict);
    }

    private static String playbackInfo(long id) {
        float[] info = MirrorSession.getPlaybackInfo(id);
        Map<String, Object> dict = new LinkedHashMap<>();
        // Index 0 holds the state as a float; no info reads as -1.
        int state = info != null ? (int) info[0] : -1;
        // No info, a negative state or a stopped player all give a not-ready reply with zero rate.
        if (info == null || state < 0 || state == MirrorSession.STATE_STOPPED) {
            dict.put("readyToPlay", false);
            dict.put("duration", info != null ? info[3] : 0.0);
            dict.put("position", info != null ? info[2] : 0.0);
            dict.put("rate", 0.0);
            dict.put("playbackBufferEmpty", true);
            dict.put("playbackLikelyToKeepUp", false);
            return Plist.toXml(dict);
        }
        double position = info[2];
        double duration = info[3];
        // A positive index 4 is the buffered fraction: 0.5 of a 200 s duration gives 100 s;
        // otherwise it is 0 while loading and the full duration after.
        double buffered = info[4] > 0 ? info[4] * duration : (state == MirrorSession.STATE_LOADING ? 0 : duration);
        dict.put("duration", duration);
        dict.put("position", position);
        dict.put("rate", state == MirrorSession.STATE_PLAYING ? 1.0 : 0.0);
        dict.put("readyToPlay", state != MirrorSession.STATE_LOADING);
        dict.put("playbackBufferEmpty", state == MirrorSession.STATE_LOADING);
        // Full only when the buffer reaches a positive duration, so a zero duration is never full.
        dict.put("playbackBufferFull", buffered >= duration && duration > 0);
        dict.put("playbackLikelyToKeepUp", state != MirrorSession.STATE_LOADING);
        Map<String, Object> loaded = new LinkedHashMap<>();
        loaded.put("start", 0.0);
        loaded.put("duration", buffered);
        // Both time ranges are a single range starting at 0.
        dict.put("loadedTimeRanges", Collections.singletonList(loaded));
        Map<String, Object> seekable = new LinkedHashMap<>();
        seekable.put("start", 0.0);
        seekable.put("duration", duration);
        dict.put("seekableTimeRanges", Collections.singletonList(seekable));
        return Plist.toXml(dict);
    }

    // ============================================================ events

    /** Tells the session's sender (over its reverse connection) the new playback state. */
    void sendEvent(long id, int state) {
        // Sessions are keyed by key, not id, so this scans them all for the matching id.
        OutputStream reverse = null;
        String key = null;
        synchronized (sessions) {
            for (Session session : sessions.values()) {
                if (session.id == id) {
                    reverse = session.reverse;
                    key = session.key;
                }
            }
        }
        // Without a reverse connection the event is dropped.
        if (reverse == null) {
            return;
        }
        String name;
        // Any state other than playing, paused or loading is sent as stopped.
        switch (state) {
            case MirrorSession.STATE_PLAYING: name = "playing"; break;
            case MirrorSession.STATE_PAUSED: name = "paused"; break;
            case MirrorSession.STATE_LOADING: name = "loading"; break;
            default: name = "stopped"; break;
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("category", "video");
        // The long id is cast to int for the event.
        event.put("sessionID", (int) id);
        event.put("state", name);
        byte[] body = Plist.toXml(event).getBytes(StandardCharsets.UTF_8);
        // The event goes as a POST request on the reverse connection, carrying the session's key
        // in the session-id header.
        String head = "POST /event HTTP/1.1\r\nContent-Type: text/x-apple-plist+xml\r\nContent-Length: " + body.length
                + "\r\nX-Apple-Session-ID: " + key + "\r\n\r\n";
        try {
            // Same lock as respond() takes on this stream, so an event is written whole.
            synchronized (reverse) {
                reverse.write(head.getBytes(StandardCharsets.UTF_8));
                reverse.write(body);
                reverse.flush();
            }
        } catch (IOException e) {
            Log.d(TAG, "event: " + e);
        }
    }
}
