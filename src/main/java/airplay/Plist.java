/*
 * Reads binary property lists into plain Java values and writes Java maps out as XML property
 * lists. parseBinary checks the header and reads the 32-byte trailer and the offset table. It then
 * hands them to a BinaryReader, which walks from the top object through object references
 * recursively. toXml writes the XML prologue and calls writeValue, which recurses through maps and
 * lists and falls back to an escaped string for any other value. The two halves share nothing but
 * readInt and are independent of each other.
 */
package airplay;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Property lists as the AirPlay control channel uses them: binary plists read (senders post
 * them), XML plists written (the receiver answers with them).
 */
final class Plist {
    private Plist() {
    }

    // ============================================================ binary plist reader

    /** Parses a "bplist00" document; dicts become Maps, arrays Lists, data byte[]. */
    static Object parseBinary(byte[] data) {
        // Forty bytes is the smallest input that holds the 8-byte magic plus the 32-byte trailer,
        // so the fixed trailer reads below cannot run past the array.
        if (data.length < 40 || !new String(data, 0, 8, StandardCharsets.US_ASCII).equals("bplist00")) {
            throw new IllegalArgumentException("not a binary plist");
        }
        // The trailer holds, in order: the offset-entry width at byte 6, the object-reference
        // width at byte 7, then three 8-byte big-endian fields for the object count, the top
        // object index and where the offset table starts.
        int trailer = data.length - 32;
        int offsetSize = data[trailer + 6] & 0xff;
        int refSize = data[trailer + 7] & 0xff;
        int objectCount = (int) readInt(data, trailer + 8, 8);
        int topObject = (int) readInt(data, trailer + 16, 8);
        int tableOffset = (int) readInt(data, trailer + 24, 8);
        // offsets[i] is the byte position of object i; every reference read later is an index into
        // this table.
        int[] offsets = new int[objectCount];
        for (int i = 0; i < objectCount; i++) {
            offsets[i] = (int) readInt(data, tableOffset + i * offsetSize, offsetSize);
        }
        return new BinaryReader(data, offsets, refSize).read(topObject, 0);
    }

    /**
     * Big-endian unsigned read of size bytes, for example size 2 over 0x01 0x2C gives 300; sizes
     * up to 8 fit the long, and an 8-byte value with the top bit set comes out negative.
     */
    private static long readInt(byte[] data, int pos, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (data[pos + i] & 0xff);
        }
        return value;
    }

    /**
     * Holds the whole document plus the decoded offset table so that read can follow references by
     * index without re-reading the trailer.
     */
    private static final class BinaryReader {
        private final byte[] data;
        private final int[] offsets;
        private final int refSize;

        BinaryReader(byte[] data, int[] offsets, int refSize) {
            this.data = data;
            this.offsets = offsets;
            this.refSize = refSize;
        }

        /**
         * Decodes object ref; containers recurse with depth + 1, and past 32 levels it throws,
         * which bounds the recursion a self-referencing array or dict could cause.
         */
        Object read(int ref, int depth) {
            if (depth > 32) {
                throw new IllegalArgumentException("plist nested too deep");
            }
            int pos = offsets[ref];
            int marker = data[pos] & 0xff;
            // The high nibble of the marker is the object type and the low nibble is either a
            // small value or a length.
            int type = marker >> 4;
            int info = marker & 0x0f;
            switch (type) {
                case 0x0:
                    // Marker 0x08 is false and 0x09 is true; any other type-0 marker, including
                    // fill, yields null.
                    return info == 0x8 ? Boolean.FALSE : info == 0x9 ? Boolean.TRUE : null;
                case 0x1:
                    // The low nibble is a power-of-two byte count, so 0x10 reads 1 byte, 0x11
                    // reads 2 and 0x13 reads 8.
                    return readInt(data, pos + 1, 1 << info);
                case 0x2:
                    if (info == 2) {
                        return (double) Float.intBitsToFloat((int) readInt(data, pos + 1, 4));
                    }
                    return Double.longBitsToDouble(readInt(data, pos + 1, 8));
                case 0x3:
                    return Double.longBitsToDouble(readInt(data, pos + 1, 8));
                default:
                    break;
            }
            // A one-element array; the length starts as the low nibble and is replaced below when
            // that nibble is 0x0f.
            int[] length = {info};
            int start = pos + 1;
            // Nibble 0x0f means the real length follows as an int object. For example 0x11 0x01
            // 0x2C gives length 300, and the payload then starts 3 bytes later.
            if (info == 0x0f) {
                int intMarker = data[start] & 0xff;
                int size = 1 << (intMarker & 0x0f);
                length[0] = (int) readInt(data, start + 1, size);
                start += 1 + size;
            }
            int count = length[0];
            switch (type) {
                case 0x4: {
                    byte[] bytes = new byte[count];
                    System.arraycopy(data, start, bytes, 0, count);
                    return bytes;
                }
                case 0x5:
                    return new String(data, start, count, StandardCharsets.US_ASCII);
                case 0x6:
                    // Type 0x6 counts UTF-16 code units, so the byte span is twice the length.
                    return new String(data, start, count * 2, StandardCharsets.UTF_16BE);
                case 0xA: {
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        list.add(read((int) readInt(data, start + i * refSize, refSize), depth + 1));
                    }
                    return list;
                }
                case 0xD: {
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (int i = 0; i < count; i++) {
                        Object key = read((int) readInt(data, start + i * refSize, refSize), depth + 1);
                        // A dict stores all count key references first and then all count value
                        // references, so value i lies count entries past key i.
                        Object value = read((int) readInt(data, start + (count + i) * refSize, refSize), depth + 1);
                        // Keys are stringified; a later duplicate key overwrites the earlier one,
                        // and LinkedHashMap keeps first-insertion order.
                        map.put(String.valueOf(key), value);
                    }
                    return map;
                }
                default:
                    throw new IllegalArgumentException("plist object type " + type);
            }
        }
    }

    // ============================================================ XML plist writer

    /** An XML plist of the map: String, Boolean, Integer/Long, Float/Double, List and Map values. */
    static String toXml(Map<String, ?> dict) {
        StringBuilder out = new StringBuilder();
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
                .append("<plist version=\"1.0\">\n");
        writeValue(out, dict);
        out.append("</plist>\n");
        return out.toString();
    }

    /**
     * Checks Map and List before the scalar types; any value not matched, null included, becomes a
     * string element such as "<string>null</string>".
     */
    private static void writeValue(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append("<dict>\n");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append("<key>").append(escape(String.valueOf(entry.getKey()))).append("</key>\n");
                writeValue(out, entry.getValue());
            }
            out.append("</dict>\n");
        } else if (value instanceof List) {
            out.append("<array>\n");
            for (Object item : (List<?>) value) {
                writeValue(out, item);
            }
            out.append("</array>\n");
        } else if (value instanceof Boolean) {
            out.append((Boolean) value ? "<true/>\n" : "<false/>\n");
        } else if (value instanceof Integer || value instanceof Long) {
            out.append("<integer>").append(value).append("</integer>\n");
        } else if (value instanceof Float || value instanceof Double) {
            // Float values are widened to double first, so the text is Java's double formatting of
            // that value.
            out.append("<real>").append(((Number) value).doubleValue()).append("</real>\n");
        } else {
            out.append("<string>").append(escape(String.valueOf(value))).append("</string>\n");
        }
    }

    private static String escape(String text) {
        // The ampersand is replaced first; otherwise the "&" inside the "&lt;" and "&gt;" entities
        // added afterwards would be escaped again, for example "a<b" must become "a&lt;b" and not
        // "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
