package airplay;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * DMAP-tagged data (the AirTunes track metadata): items of a 4-letter tag, a 4-byte big-endian
 * length and the value; the container "mlit" (one listing item) holds the track's items.
 */
final class Dmap {
    private Dmap() {
    }

    /** The string items of the data, by tag (minm title, asal album, asar artist, ...), containers opened. */
    static Map<String, String> parseStrings(byte[] data) {
        Map<String, String> items = new HashMap<>();
        parse(data, 0, data.length, items);
        return items;
    }

    private static void parse(byte[] data, int offset, int end, Map<String, String> items) {
        while (offset + 8 <= end) {
            String tag = new String(data, offset, 4, StandardCharsets.US_ASCII);
            int length = ((data[offset + 4] & 0xff) << 24) | ((data[offset + 5] & 0xff) << 16)
                    | ((data[offset + 6] & 0xff) << 8) | (data[offset + 7] & 0xff);
            int start = offset + 8;
            if (length < 0 || start + length > end) {
                throw new IllegalArgumentException("DMAP item " + tag + " runs past the data");
            }
            if (tag.equals("mlit") || tag.equals("mlcl") || tag.equals("cmst")) {
                parse(data, start, start + length, items);
            } else if (tag.equals("minm") || tag.equals("asal") || tag.equals("asar") || tag.equals("asgn")) {
                items.put(tag, new String(data, start, length, StandardCharsets.UTF_8));
            }
            offset = start + length;
        }
    }
}
