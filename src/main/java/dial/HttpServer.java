package dial;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.TcpServer;

/**
 * A small HTTP/1.1 server (one request per connection) for the DIAL and UPnP services.
 */
public class HttpServer {
    private static final String TAG = "HttpServer";
    private static final int MAX_BODY = 1 << 20;

    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        public InetAddress remote;
        public InetAddress local;

        /** Header by case-insensitive name, or null. */
        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static class Response {
        public final int status;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Handler {
        Response handle(Request request);
    }

    private final Handler handler;
    private final TcpServer server;

    public HttpServer(Handler handler) {
        this.handler = handler;
        this.server = new TcpServer(TAG, "http", this::serve);
    }

    /** Listens on address:port (port 0 picks a free one) and returns the port. */
    public int start(InetAddress address, int port) throws IOException {
        return server.start(new InetSocketAddress(address, port));
    }

    public void stop() {
        server.stop();
    }

    public int getPort() {
        return server.getPort();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(10000);
            InputStream in = socket.getInputStream();
            Response response;
            Request request = new Request();
            request.remote = socket.getInetAddress();
            request.local = socket.getLocalAddress();
            String requestLine = readLine(in);
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
                response = new Response(400, null, null);
            } else {
                request.method = parts[0];
                request.path = parts[1];
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                                line.substring(colon + 1).trim());
                    }
                }
                String length = request.header("Content-Length");
                int n = 0;
                try {
                    n = length == null ? 0 : Integer.parseInt(length.trim());
                } catch (NumberFormatException e) {
                    n = -1;
                }
                if (n < 0 || n > MAX_BODY) {
                    response = new Response(n < 0 ? 400 : 413, null, null);
                } else {
                    request.body = readFully(in, n);
                    try {
                        response = handler.handle(request);
                    } catch (Throwable t) {
                        Log.e(TAG, "handler", t);
                        response = new Response(500, null, null);
                    }
                }
            }
            write(socket.getOutputStream(), response, "HEAD".equals(request.method));
        } catch (IOException e) {
            Log.w(TAG, "connection", e);
        }
    }

    private static void write(OutputStream out, Response r, boolean head) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        for (Map.Entry<String, String> e : r.headers.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        sb.append("Content-Length: ").append(r.body.length).append("\r\n");
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (!head) {
            out.write(r.body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 411: return "Length Required";
            case 412: return "Precondition Failed";
            case 413: return "Request Entity Too Large";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 503: return "Service Unavailable";
            default: return "Status";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                buf.write(c);
            }
            if (buf.size() > 8192) {
                throw new IOException("line too long");
            }
        }
        if (c == -1 && buf.size() == 0) {
            return null;
        }
        return buf.toString("ISO-8859-1");
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new IOException("short body");
            }
            off += r;
        }
        return b;
    }
}
