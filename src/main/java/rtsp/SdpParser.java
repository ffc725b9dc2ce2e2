package rtsp;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The WFD parameter list of a text/parameters body: one "key: value" per line, or a bare key (as in
 * a GET_PARAMETER request, where the value is null). Entries keep their order; keys are compared
 * without case.
 */
public class SdpParser {

    private final List<Map.Entry<String, String>> entries = new ArrayList<>();

    /** Adds the entries of text; null or empty text adds none. */
    public void parse(String text) {
        if (text == null) {
            return;
        }
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                add(line, null);
            } else {
                add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    public int size() {
        return entries.size();
    }

    public Map.Entry<String, String> entryAt(int index) {
        return entries.get(index);
    }

    public void add(String key, String value) {
        entries.add(new AbstractMap.SimpleEntry<>(key, value));
    }

    public boolean has(String key) {
        for (Map.Entry<String, String> entry : entries) {
            if (key.equalsIgnoreCase(entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    public String get(String key) {
        for (Map.Entry<String, String> entry : entries) {
            if (key.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** The body text: each entry on its own CRLF-ended line. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : entries) {
            sb.append(entry.getKey());
            if (entry.getValue() != null) {
                sb.append(": ").append(entry.getValue());
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }
}
