/*
 * Holds an RTSP status line as version, numeric code and reason phrase, and either builds it or
 * parses it from a received message.
 */
package rtsp;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * An RTSP response: "RTSP/1.0 code reason". A new response is 200 OK.
 */
public class RtspResponse extends RtspMessage {

    private String version = "RTSP/1.0";
    private int statusCode = 200;
    private String reasonPhrase = "OK";

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        // The reason phrase always follows the code, so the two cannot disagree in a built
        // response.
        this.reasonPhrase = reasonFor(statusCode);
    }

    private static String reasonFor(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 454: return "Session Not Found";
            case 455: return "Method Not Valid in This State";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 551: return "Option not supported";
            // Codes not listed get a generic phrase: 204 gives "OK" and 302 gives "Error".
            default: return code < 300 ? "OK" : "Error";
        }
    }

    @Override
    protected String getStartLine() {
        return version + " " + statusCode + " " + reasonPhrase;
    }

    @Override
    protected void parseStartLine(String line) throws IOException {
        // The limit of 3 keeps the reason phrase with its spaces: "RTSP/1.0 454 Session Not Found"
        // gives parts[2] = "Session Not Found".
        String[] parts = line.trim().split(" +", 3);
        if (parts.length < 2 || !parts[0].startsWith("RTSP/")) {
            throw new ProtocolException("bad status line: " + line);
        }
        version = parts[0];
        try {
            statusCode = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            // A non-numeric code is reported as a ProtocolException, like the other malformed
            // lines.
            throw new ProtocolException("bad status line: " + line);
        }
        // A status line with no reason phrase gives an empty phrase.
        reasonPhrase = parts.length > 2 ? parts[2] : "";
    }
}
