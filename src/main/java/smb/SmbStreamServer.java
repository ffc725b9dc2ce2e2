/*
 * getUrl registers an SMB file under a numeric id and returns a loopback URL of the form
 * "/id/name". The first call starts a ServerSocket on a free port with an accept thread. Each
 * connection gets its own daemon worker, which reads the request line and headers, looks up the
 * id, and answers GET or HEAD with 200, or with 206 for one byte range. Every response is followed
 * by closing the socket. Ids are never removed in this code, so a URL keeps working as long as the
 * process runs.
 */
package smb;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import browse.Track;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * A small HTTP server on 127.0.0.1 that streams SMB files through jcifs, so players that only
 * open http:// URLs can play files found on SMB shares. Each file gets a number in its URL;
 * "Range: bytes=" requests are answered with 206 so players can seek.
 */
public class SmbStreamServer {
    private static final String TAG = "SmbStreamServer";
    private static ServerSocket serverSocket;
    /**
     * The list index is the id, and entries are only added or replaced.
     */
    private static final ArrayList<SmbFile> files = new ArrayList<SmbFile>();
    /**
     * The key is the SMB URL, so the same file gets the same id on every call.
     */
    private static final HashMap<String, Integer> ids = new HashMap<String, Integer>();

    /** The http://127.0.0.1:port/... URL for an SMB file, starting the server when needed. */
    public static synchronized String getUrl(SmbFolder smb) {
        try {
            start();
            String key = smb.getUrl();
            Integer id = ids.get(key);
            if (id == null) {
                // The next id is the current size: the third file registered gets id 2.
                id = files.size();
                files.add(smb.getFile());
                ids.put(key, id);
            } else {
                // The newest handle carries the credentials last used for this file.
                files.set(id, smb.getFile());
            }
            // serve() reads only the number, and the name segment is decorative. Spaces become %20
            // because '+' is literal in a path: "My Song.mp3" becomes "My%20Song.mp3".
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + id + "/"
                    + URLEncoder.encode(smb.getDisplayName(), "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            Log.e(TAG, "", e);
            return null;
        }
    }

    /**
     * This method is synchronized with getUrl because workers read the list while new files are
     * added. An id out of range gives null, which serve() answers with 404.
     */
    private static synchronized SmbFile getFile(int id) {
        return id >= 0 && id < files.size() ? files.get(id) : null;
    }

    private static void start() throws IOException {
        if (serverSocket != null) {
            return;
        }
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final ServerSocket server = serverSocket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Connections are accepted until the socket is closed.
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "SmbStream");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        }, "SmbStreamServer");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(Socket socket) {
        try {
            // ISO-8859-1 maps each byte to one char, so header bytes are read unchanged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            OutputStream out = socket.getOutputStream();
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            String range = null;
            String line;
            // Headers are read up to the blank line, and only Range is kept.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) {
                    // The first six characters, "range:", are skipped: "Range: bytes=100-" gives
                    // "bytes=100-".
                    range = line.substring(6).trim();
                }
            }
            String[] parts = requestLine.split(" ");
            boolean head = parts[0].equals("HEAD");
            SmbFile file = null;
            if (parts.length >= 2 && parts[1].length() > 1) {
                // "/3/Song.mp3" gives idText "3".
                String idText = parts[1].substring(1);
                int slash = idText.indexOf('/');
                if (slash >= 0) {
                    idText = idText.substring(0, slash);
                }
                try {
                    file = getFile(Integer.parseInt(idText));
                } catch (NumberFormatException e) {
                }
            }
            // An unknown id, or any method other than GET or HEAD, gets a 404 with an empty body.
            if (file == null || !(head || parts[0].equals("GET"))) {
                writeHeaders(out, "404 Not Found", null, 0, null);
                return;
            }
            long length = file.length();
            long start = 0;
            // Without a Range header, the whole file is sent, from 0 to length - 1.
            long end = length - 1;
            String status = "200 OK";
            String contentRange = null;
            if (range != null && range.startsWith("bytes=")) {
                String spec = range.substring(6);
                int dash = spec.indexOf('-');
                String from = spec.substring(0, dash).trim();
                String to = spec.substring(dash + 1).trim();
                // With length 1000, "bytes=100-" gives 100 to 999, "bytes=100-199" gives 100 to
                // 199, "bytes=0-5000" is clamped to 0 to 999, and the suffix form "bytes=-200"
                // gives 800 to 999.
                if (from.length() > 0) {
                    start = Long.parseLong(from);
                    if (to.length() > 0) {
                        end = Math.min(Long.parseLong(to), length - 1);
                    }
                } else {
                    start = Math.max(0, length - Long.parseLong(to));
                }
                if (start >= length) {
                    writeHeaders(out, "416 Range Not Satisfiable", null, 0, "bytes */" + length);
                    return;
                }
                status = "206 Partial Content";
                contentRange = "bytes " + start + "-" + end + "/" + length;
            }
            // count serves as both the Content-Length and the number of bytes left to copy.
            long count = end - start + 1;
            writeHeaders(out, status, Track.mimeTypeOf(file.getName()), count, contentRange);
            // A HEAD request gets the same headers with no body.
            if (head) {
                return;
            }
            InputStream in = new SmbFileInputStream(file);
            try {
                long skipped = 0;
                // The loop repeats because skip may skip fewer bytes than asked, and it stops if
                // no progress is made.
                while (skipped < start) {
                    long n = in.skip(start - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
                byte[] buffer = new byte[65536];
                while (count > 0) {
                    // Each read is capped at the bytes remaining, so nothing past end is sent.
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    count -= n;
                }
                out.flush();
            } finally {
                // The SMB stream is closed even when the player disconnects partway through.
                in.close();
            }
        } catch (IOException e) {
            // The player closed the connection, e.g. to seek.
            Log.d(TAG, "stream ended: " + e);
        } finally {
            try {
                // Each connection carries exactly one response, matching the "Connection: close"
                // header.
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static void writeHeaders(OutputStream out, String status, String mimeType, long length,
                                     String contentRange) throws IOException {
        StringBuilder headers = new StringBuilder();
        headers.append("HTTP/1.1 ").append(status).append("\r\n");
        if (mimeType != null) {
            headers.append("Content-Type: ").append(mimeType).append("\r\n");
        }
        // 404 and 416 responses send a Content-Length of 0.
        headers.append("Content-Length: ").append(length).append("\r\n");
        headers.append("Accept-Ranges: bytes\r\n");
        if (contentRange != null) {
            headers.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        headers.append("Connection: close\r\n\r\n");
        out.write(headers.toString().getBytes("ISO-8859-1"));
        out.flush();
    }
}
