package renderer;

import didl.MediaItem;

/**
 * Transport state of the DLNA renderer. The player screens push state, position and duration
 * here; the AVTransport service answers GetTransportInfo and GetPositionInfo from it.
 */
public class PlaybackController {

    /**
     * One SetAVTransportURI: what to play and how. The object is also the monitor a poster waits on.
     */
    public static class PlaybackRequest {
        // 1 = audio, 2 = image, 3 = video
        public int mediaType;
        public String uri;
        public String mimeType;
        public MediaItem metadata;

        public PlaybackRequest(String uri, String mimeType, MediaItem metadata, int mediaType) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.metadata = metadata;
            this.mediaType = mediaType;
        }
    }

    // 0 = playing, 1 = paused, 2 = loading, 3 = stopped, -1 = none
    private static volatile int playState = -1;
    // whole seconds
    private static volatile int position;
    private static volatile int duration;

    public static void setPlayState(int state) {
        playState = state;
        if (state == -1) {
            position = 0;
            duration = 0;
        }
    }

    public static void setPosition(int seconds) {
        position = seconds;
    }

    public static void setDuration(int seconds) {
        duration = seconds;
    }

    public static int getPlayState() {
        return playState;
    }

    public static int getPosition() {
        return position;
    }

    public static int getDuration() {
        return duration;
    }
}
