package util;

import java.util.Arrays;

/** Byte array helpers. */
public final class ByteArrayUtils {
    private ByteArrayUtils() {
    }

    /** True when both are null or hold the same bytes. */
    public static boolean contentEquals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
