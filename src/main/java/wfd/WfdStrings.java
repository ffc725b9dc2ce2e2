package wfd;

/**
 * The string transforms behind WfdSink.convertString and composeString. Nothing in the app calls
 * them and what they did is not known, so both hand back their input unchanged (hostInfo for
 * compose).
 */
final class WfdStrings {

    private WfdStrings() {
    }

    static String convert(String input) {
        return input;
    }

    static String compose(String hostInfo, String param1, String param2, String param3) {
        return hostInfo;
    }
}
