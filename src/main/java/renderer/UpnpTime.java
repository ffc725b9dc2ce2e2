/*
 * Converts between whole or fractional seconds and UPnP H+:MM:SS time strings, and maps play-state
 * codes 0 to 3 to AVTransport TransportState names. format and parse work independently; parse
 * reports any malformed input as -1.
 */
package renderer;

/** UPnP time values (H+:MM:SS[.F+]) used by AVTransport. */
public final class UpnpTime {
    private UpnpTime() {
    }

    /** 3725 gives "1:02:05"; negative gives "0:00:00". */
    public static String format(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // With 3725, h = 1, m = 125 / 60 = 2 and s = 5.
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        // Locale.ROOT keeps ASCII digits whatever the device locale is.
        return String.format(java.util.Locale.ROOT, "%d:%02d:%02d", h, m, s);
    }

    /**
     * "1:02:05.500" gives 3725.5. Fractions may also be written F0/F1 ("0:00:01.1/2"). Anything
     * else gives -1.
     */
    public static float parse(String value) {
        if (value == null) {
            return -1;
        }
        // Exactly three fields are needed, so "02:05" gives -1.
        String[] parts = value.trim().split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            int h = Integer.parseInt(parts[0]);
            int m = Integer.parseInt(parts[1]);
            String sec = parts[2];
            float frac = 0;
            // The fraction is split off before the seconds are parsed: "05.500" leaves sec "05"
            // and frac 0.5, while "05." leaves frac 0.
            int dot = sec.indexOf('.');
            if (dot >= 0) {
                String f = sec.substring(dot + 1);
                sec = sec.substring(0, dot);
                int slash = f.indexOf('/');
                if (slash >= 0) {
                    float num = Integer.parseInt(f.substring(0, slash));
                    float den = Integer.parseInt(f.substring(slash + 1));
                    // "1/2" gives 0.5, but "2/2" or "1/0" gives -1.
                    if (den <= 0 || num >= den) {
                        return -1;
                    }
                    frac = num / den;
                } else if (!f.isEmpty()) {
                    frac = Float.parseFloat("0." + f);
                }
            }
            int s = Integer.parseInt(sec);
            // Minutes and seconds must be two digits from 00 to 59, while hours may have any
            // width: "1:2:05" gives -1.
            if (h < 0 || m < 0 || m > 59 || s < 0 || s > 59 || parts[1].length() != 2 || sec.length() != 2) {
                return -1;
            }
            return h * 3600 + m * 60 + s + frac;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** PlaybackController's play state as an AVTransport TransportState. */
    public static String transportState(int playState, boolean hasMedia) {
        switch (playState) {
            case 0: return "PLAYING";
            case 1: return "PAUSED_PLAYBACK";
            case 2: return "TRANSITIONING";
            case 3: return "STOPPED";
            // Any other code means STOPPED when media is loaded and NO_MEDIA_PRESENT when it is
            // not.
            default: return hasMedia ? "STOPPED" : "NO_MEDIA_PRESENT";
        }
    }
}
