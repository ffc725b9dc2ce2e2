package subtitle;

/**
 * A point in a subtitle's timeline, in milliseconds.
 */
public class SubtitleTime {
    private final int time;

    public SubtitleTime(int timeMs) {
        this.time = timeMs;
    }

    public int getTime() {
        return time;
    }
}
