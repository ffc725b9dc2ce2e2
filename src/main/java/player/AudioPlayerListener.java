package player;

/**
 * The audio player as its listeners see it: the callbacks hand over the player, on which they may
 * seek and start. AudioPlayer implements it.
 */
public interface AudioPlayerListener {

    void start();

    void pause();

    void stop();

    void seekTo(long positionMs);

    boolean isPlaying();

    long getCurrentPosition();

    long getDuration();

    interface OnPreparedListener {
        void onPrepared(AudioPlayerListener player);
    }

    interface OnErrorListener {
        void onError(AudioPlayerListener player, int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion(AudioPlayerListener player);
    }
}
