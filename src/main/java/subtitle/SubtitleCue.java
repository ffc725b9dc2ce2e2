package subtitle;

/**
 * One subtitle: shown from startTime to endTime (both inclusive). text may hold simple HTML
 * (lines are joined with &lt;br&gt;).
 */
public class SubtitleCue {
    public SubtitleTime startTime;
    public SubtitleTime endTime;
    public String text;

    public SubtitleCue(int startMs, int endMs, String text) {
        this.startTime = new SubtitleTime(startMs);
        this.endTime = new SubtitleTime(endMs);
        this.text = text;
    }
}
