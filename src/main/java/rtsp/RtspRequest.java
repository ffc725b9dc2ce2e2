/*
 * Holds an RTSP request line as method, URI and version, builds it for sending, and parses it from
 * a received message.
 */
package rtsp;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * An RTSP request: "METHOD uri RTSP/1.0".
 */
public class RtspRequest extends RtspMessage {

    private String method;
    private String uri;
    /**
     * This default is used when a request is built with the setters rather than read.
     */
    private String version = "RTSP/1.0";

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean isOptions() {
        return "OPTIONS".equals(method);
    }

    public boolean isSetParameter() {
        return "SET_PARAMETER".equals(method);
    }

    public boolean isGetParameter() {
        return "GET_PARAMETER".equals(method);
    }

    @Override
    protected String getStartLine() {
        return method + " " + uri + " " + version;
    }

    @Override
    protected void parseStartLine(String line) throws IOException {
        // Runs of spaces separate the fields, so "OPTIONS  *  RTSP/1.0" still parses.
        String[] parts = line.trim().split(" +");
        // A request line needs exactly three tokens, and the last must begin with RTSP/.
        if (parts.length != 3 || !parts[2].startsWith("RTSP/")) {
            throw new ProtocolException("bad request line: " + line);
        }
        method = parts[0];
        uri = parts[1];
        version = parts[2];
    }
}
