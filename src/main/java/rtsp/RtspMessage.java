package rtsp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An RTSP message: a start line, headers in order (names compared without case), and an optional
 * body whose length is given by Content-Length. toString() gives the text written on the wire.
 */
public abstract class RtspMessage {

    private static final String CRLF = "\r\n";

    private final List<String[]> headers = new ArrayList<>();
    private String content = "";

    /** The first line, without its CRLF. */
    protected abstract String getStartLine();

    /** Takes the first line read from the stream; throws if it is not of this message's kind. */
    protected abstract void parseStartLine(String line) throws IOException;

    public void insertHeader(int index, String name, String value) {
        headers.add(index, new String[]{name, value});
    }

    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    /** Replaces the first header of this name, or adds it. */
    public void setHeader(String name, String value) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                header[1] = value;
                return;
            }
        }
        addHeader(name, value);
    }

    public String getHeader(String name) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    public boolean hasHeader(String name) {
        return getHeader(name) != null;
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public void setContentType(String contentType) {
        setHeader("Content-Type", contentType);
    }

    public String getContent() {
        return content;
    }

    /**
     * Sets the body. With updateLength the Content-Length header is set to its byte length;
     * without, the headers are left as they are.
     */
    public void setContent(String content, boolean updateLength) {
        this.content = content != null ? content : "";
        if (updateLength) {
            setHeader("Content-Length", Integer.toString(this.content.getBytes(StandardCharsets.UTF_8).length));
        }
    }

    /**
     * Reads one message: start line, headers up to the blank line, then Content-Length bytes of
     * body. Returns false when the stream ends before a message starts. Reads byte by byte, so
     * nothing after this message is taken from the stream.
     */
    public boolean readFrom(InputStream in) throws IOException {
        String line = readLine(in);
        // Blank lines between messages are skipped.
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return false;
        }
        parseStartLine(line);
        headers.clear();
        while (true) {
            line = readLine(in);
            if (line == null) {
                throw new EOFException("end of stream in headers");
            }
            if (line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                throw new ProtocolException("bad header line: " + line);
            }
            addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        String length = getHeader("Content-Length");
        int count = length != null ? Integer.parseInt(length.trim()) : 0;
        byte[] body = new byte[count];
        int read = 0;
        while (read < count) {
            int n = in.read(body, read, count - read);
            if (n < 0) {
                throw new EOFException("end of stream in body");
            }
            read += n;
        }
        content = new String(body, StandardCharsets.UTF_8);
        return true;
    }

    /** One line without its CR LF (a lone LF also ends it); null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            line.write(c);
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getStartLine()).append(CRLF);
        for (String[] header : headers) {
            sb.append(header[0]).append(": ").append(header[1]).append(CRLF);
        }
        sb.append(CRLF);
        sb.append(content);
        return sb.toString();
    }
}
