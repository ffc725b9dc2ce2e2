package subtitle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cues of one subtitle file, keyed and ordered by start time in ms.
 */
public class SubtitleTrack {

    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d{1,2}):(\\d{1,2})(?:[,.](\\d{1,3}))?\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})(?:[,.](\\d{1,3}))?");

    public final TreeMap<Integer, SubtitleCue> cues = new TreeMap<Integer, SubtitleCue>();

    /**
     * Parses SubRip (.srt) text. A null or unknown charset name reads UTF-8; a byte order mark is
     * skipped. Cues that overlap the previous one are cut at the next start, so at most one cue is
     * current at any time; cues with the same start are merged.
     */
    public static SubtitleTrack parseSrt(InputStream in, String charsetName) throws IOException {
        Charset charset = Charset.forName("UTF-8");
        if (charsetName != null && charsetName.length() > 0) {
            try {
                charset = Charset.forName(charsetName);
            } catch (Exception e) {
                // keep UTF-8
            }
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
        SubtitleTrack track = new SubtitleTrack();
        String line;
        boolean first = true;
        int start = -1;
        int end = -1;
        List<String> text = new ArrayList<String>();
        while ((line = reader.readLine()) != null) {
            if (first) {
                if (line.length() > 0 && line.charAt(0) == '\uFEFF')
                    line = line.substring(1);
                first = false;
            }
            Matcher m = TIMING.matcher(line);
            if (m.find()) {
                // A timing line: the previous cue (if any) ends here. A lone number just before it is
                // the cue index, not text.
                if (!text.isEmpty() && text.get(text.size() - 1).trim().matches("\\d+"))
                    text.remove(text.size() - 1);
                track.add(start, end, text);
                start = toMs(m.group(1), m.group(2), m.group(3), m.group(4));
                end = toMs(m.group(5), m.group(6), m.group(7), m.group(8));
                text = new ArrayList<String>();
            } else if (start >= 0) {
                text.add(line);
            }
        }
        track.add(start, end, text);
        track.removeOverlaps();
        return track;
    }

    private void add(int start, int end, List<String> lines) {
        if (start < 0 || end < start)
            return;
        // trailing blank lines separate cues
        while (!lines.isEmpty() && lines.get(lines.size() - 1).trim().length() == 0)
            lines.remove(lines.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            if (sb.length() > 0)
                sb.append("<br>");
            sb.append(l.trim());
        }
        if (sb.length() == 0)
            return;
        SubtitleCue existing = cues.get(start);
        if (existing != null) {
            existing.text = existing.text + "<br>" + sb;
            if (end > existing.endTime.getTime())
                existing.endTime = new SubtitleTime(end);
        } else {
            cues.put(start, new SubtitleCue(start, end, sb.toString()));
        }
    }

    private void removeOverlaps() {
        SubtitleCue previous = null;
        for (SubtitleCue cue : cues.values()) {
            if (previous != null && previous.endTime.getTime() >= cue.startTime.getTime())
                previous.endTime = new SubtitleTime(cue.startTime.getTime() - 1);
            previous = cue;
        }
    }

    private static int toMs(String h, String m, String s, String ms) {
        int millis = 0;
        if (ms != null) {
            // "5" is 500 ms, "05" is 50 ms
            millis = Integer.parseInt(ms);
            for (int i = ms.length(); i < 3; i++)
                millis *= 10;
        }
        return ((Integer.parseInt(h) * 60 + Integer.parseInt(m)) * 60 + Integer.parseInt(s)) * 1000 + millis;
    }
}
