/*
 * Checks RtspRequest and RtspResponse against raw wire text. readFrom parses messages from a UTF-8
 * byte stream, toString builds the text a message is written as, and bad or cut-off input must
 * raise one particular IOException subclass. Several messages are read in turn from one stream, so
 * each read must stop exactly at the end of its own message. The helpers build the byte stream and
 * check which exception a bad message gives.
 */
package rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** RTSP messages as read from and written to the wire. */
public class RtspMessageTest {

    @Test
    public void readsMessagesOneAfterAnotherFromOneStream() throws IOException {
        // Two messages back to back: first a request with CRLF lines, two spaces after the method,
        // a lower-case cseq and no space after one colon, then a response with bare LF lines. The
        // body is 23 characters but 24 bytes: the first body line is 17 bytes because é takes two
        // in UTF-8, and the second is 7. The CRLF after the body stays in the stream ahead of the
        // response.
        InputStream in = stream("GET_PARAMETER  rtsp://localhost/wfd1.0 RTSP/1.0\r\n"
                + "cseq: 2\r\n"
                + "Content-Type:text/parameters\r\n"
                + "Content-Length: 24\r\n"
                + "\r\n"
                + "wfd_name: caf\u00e9\r\nwfd_x\r\n"
                + "\r\n"
                + "RTSP/1.0 405 Method Not Allowed\n"
                + "CSeq: 7\n"
                + "\n");
        RtspRequest request = new RtspRequest();
        assertTrue(request.readFrom(in));
        assertEquals("GET_PARAMETER", request.getMethod());
        assertEquals("rtsp://localhost/wfd1.0", request.getUri());
        assertTrue(request.isGetParameter());
        // Header names match regardless of case: the stream sent cseq.
        assertEquals("2", request.getHeader("CSeq"));
        assertEquals("text/parameters", request.getContentType());
        // Content-Length counts bytes: the body ends exactly before the next message.
        assertEquals("wfd_name: caf\u00e9\r\nwfd_x\r\n", request.getContent());

        RtspResponse response = new RtspResponse();
        // This read starts on the empty line left after the request body, and its lines end in LF
        // alone.
        assertTrue(response.readFrom(in));
        assertEquals(405, response.getStatusCode());
        assertEquals("Method Not Allowed", response.getReasonPhrase());
        assertEquals("7", response.getHeader("cseq"));
        assertFalse(response.hasHeader("Content-Length"));
        // With no Content-Length the content is an empty string, not null.
        assertEquals("", response.getContent());

        // A stream that ends before any byte of a new message gives false, whereas a message cut
        // off midway throws EOFException.
        assertFalse(new RtspRequest().readFrom(in));
    }

    @Test
    public void writesTheWireText() {
        RtspRequest request = new RtspRequest();
        request.setMethod("SET_PARAMETER");
        request.setUri("rtsp://localhost/wfd1.0");
        request.addHeader("Session", "1234");
        request.setContentType("text/parameters");
        // The second setContent replaces the first, and with true a single Content-Length of 7 is
        // written: "k: " is 3 bytes, é is 2 and CRLF is 2.
        request.setContent("old", true);
        request.setContent("k: \u00e9\r\n", true);
        // Index 0 puts CSeq ahead of the headers added earlier.
        request.insertHeader(0, "CSeq", "3");
        assertEquals("SET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0\r\n"
                + "CSeq: 3\r\n"
                + "Session: 1234\r\n"
                + "Content-Type: text/parameters\r\n"
                + "Content-Length: 7\r\n"
                + "\r\n"
                + "k: \u00e9\r\n", request.toString());

        RtspResponse response = new RtspResponse();
        // A new response defaults to 200 OK, and setting only the code picks the matching reason
        // phrase.
        assertEquals("RTSP/1.0 200 OK\r\n\r\n", response.toString());
        response.setStatusCode(405);
        assertEquals("RTSP/1.0 405 Method Not Allowed\r\n\r\n", response.toString());
    }

    @Test
    public void rejectsBrokenAndCutOffMessages() throws IOException {
        // Headers never closed by an empty line, or a body shorter than its Content-Length, end in
        // EOFException. Text that is present but has the wrong shape gives ProtocolException, and
        // so does a status line read as a request or a request line read as a response.
        assertFails(new RtspRequest(), "OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n", EOFException.class);
        assertFails(new RtspRequest(), "SET_PARAMETER * RTSP/1.0\r\nContent-Length: 10\r\n\r\nabc",
                EOFException.class);
        assertFails(new RtspRequest(), "OPTIONS * RTSP/1.0\r\nno colon here\r\n\r\n", ProtocolException.class);
        assertFails(new RtspRequest(), "OPTIONS *\r\n\r\n", ProtocolException.class);
        assertFails(new RtspRequest(), "RTSP/1.0 200 OK\r\n\r\n", ProtocolException.class);
        assertFails(new RtspResponse(), "RTSP/1.0 OK\r\n\r\n", ProtocolException.class);
        assertFails(new RtspResponse(), "OPTIONS * RTSP/1.0\r\n\r\n", ProtocolException.class);
    }

    private static void assertFails(RtspMessage message, String text, Class<? extends IOException> expected) {
        try {
            message.readFrom(stream(text));
            // fail throws AssertionError, which is not an IOException, so a read that returns
            // normally, true or false, escapes the catch and fails the test.
            fail("read: " + text);
        } catch (IOException e) {
            // The input text serves as the assertion message, so a failure names which input gave
            // the wrong exception type.
            assertEquals(text, expected, e.getClass());
        }
    }

    private static InputStream stream(String text) {
        // Encoding as UTF-8 is what makes é count as two bytes in the Content-Length figures
        // above.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
