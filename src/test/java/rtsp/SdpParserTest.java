/*
 * Checks how SdpParser reads a WFD text/parameters body into ordered key/value entries and how it
 * writes them back out as CRLF lines.
 */
package rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The WFD parameter list of a text/parameters body. */
public class SdpParserTest {

    @Test
    public void readsKeyValueLinesAndBareKeys() {
        SdpParser sdp = new SdpParser();
        // The input mixes CRLF and LF endings, a blank line, a bare key with leading spaces, a
        // mixed-case key and trailing spaces. The blank line yields no entry, which gives the
        // count of 3.
        sdp.parse("wfd_presentation_url: rtsp://192.168.49.1/wfd1.0/streamid=0 none\r\n"
                + "\r\n"
                + "  wfd_video_formats\n"
                + "WFD_Trigger_Method:SETUP  \r\n");
        assertEquals(3, sdp.size());
        // The value runs from the first colon to the end of the line, colons and all.
        assertEquals("rtsp://192.168.49.1/wfd1.0/streamid=0 none", sdp.get("wfd_presentation_url"));
        assertEquals("wfd_video_formats", sdp.entryAt(1).getKey());
        // A bare key is stored with a null value, so has, not get, tells it apart from a missing
        // key.
        assertNull(sdp.entryAt(1).getValue());
        assertTrue(sdp.has("wfd_video_formats"));
        // Lookup ignores case: the key was written as WFD_Trigger_Method.
        assertEquals("SETUP", sdp.get("wfd_trigger_method"));
        assertFalse(sdp.has("wfd_audio_codecs"));
        assertNull(sdp.get("wfd_audio_codecs"));

        SdpParser none = new SdpParser();
        // Null input and empty input both leave the parser with no entries.
        none.parse(null);
        none.parse("");
        assertEquals(0, none.size());
    }

    @Test
    public void writesOneCrlfLinePerEntry() {
        SdpParser sdp = new SdpParser();
        sdp.add("wfd_client_rtp_ports", "RTP/AVP/UDP;unicast 15500 0 mode=play");
        sdp.add("wfd_audio_codecs", null);
        // A null value writes the key alone on its line.
        assertEquals("wfd_client_rtp_ports: RTP/AVP/UDP;unicast 15500 0 mode=play\r\nwfd_audio_codecs\r\n",
                sdp.toString());
    }
}
