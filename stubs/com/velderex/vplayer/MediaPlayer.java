// Stand-in for the native software player (its engine and .so libraries are not available): the same
// android.media.MediaPlayer-like API, handed on to ExoPlayer 2.14.2's SimpleExoPlayer.
package com.velderex.vplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MediaPlayer {

    // Codes as in android.media.MediaPlayer
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnPreparedListener preparedListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private Context context;
    private Uri uri;
    private final Map<String, String> requestProperties = new HashMap<>();
    private String userAgent;
    private Surface surface;
    private float volume = 1.0f;
    private int streamType = -1;
    // The native engine chose hardware decoding with this; ExoPlayer always decodes through MediaCodec.
    private boolean useMediaCodec;
    private SimpleExoPlayer player;
    private boolean prepared;
    private boolean buffering;
    private int videoWidth;
    private int videoHeight;
    private int[] sampleAspectRatio;
    private int lastBufferPercent = -1;

    private final Runnable bufferingPoll = new Runnable() {
        @Override
        public void run() {
            if (player == null)
                return;
            int percent = player.getBufferedPercentage();
            if (percent != lastBufferPercent) {
                lastBufferPercent = percent;
                if (bufferingUpdateListener != null)
                    bufferingUpdateListener.onBufferingUpdate(MediaPlayer.this, percent);
            }
            handler.postDelayed(this, 1000);
        }
    };

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY) {
                if (!prepared) {
                    prepared = true;
                    handler.post(bufferingPoll);
                    if (preparedListener != null)
                        preparedListener.onPrepared(MediaPlayer.this);
                } else if (buffering) {
                    buffering = false;
                    if (infoListener != null)
                        infoListener.onInfo(MediaPlayer.this, MEDIA_INFO_BUFFERING_END, 0);
                }
            } else if (state == Player.STATE_BUFFERING) {
                if (prepared && !buffering) {
                    buffering = true;
                    if (infoListener != null)
                        infoListener.onInfo(MediaPlayer.this, MEDIA_INFO_BUFFERING_START, 0);
                }
            } else if (state == Player.STATE_ENDED) {
                if (player != null)
                    player.setPlayWhenReady(false);
                if (completionListener != null)
                    completionListener.onCompletion(MediaPlayer.this);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            handler.removeCallbacks(bufferingPoll);
            int extra = error.type == ExoPlaybackException.TYPE_SOURCE ? MEDIA_ERROR_IO : 0;
            boolean handled = errorListener != null && errorListener.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, extra);
            if (!handled && completionListener != null)
                completionListener.onCompletion(MediaPlayer.this);
        }

        @Override
        public void onVideoSizeChanged(VideoSize size) {
            videoWidth = size.width;
            videoHeight = size.height;
            sampleAspectRatio = toRatio(size.pixelWidthHeightRatio);
            if (videoSizeChangedListener != null)
                videoSizeChangedListener.onVideoSizeChanged(MediaPlayer.this, videoWidth, videoHeight);
        }
    };

    public MediaPlayer() {
    }

    public void setUseMediaCodec(boolean useMediaCodec) {
        this.useMediaCodec = useMediaCodec;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    /**
     * requestHeaders go out with every HTTP request. Of the extra headers, "user-agent" sets the user
     * agent and "youtube_hd" was an engine option with no meaning here; "tls_psk" (TLS with a pre-shared
     * key) cannot be spoken by this stand-in and fails the open with an IOException.
     */
    public void setDataSource(Context context, Uri uri, Map requestHeaders, Map<String, String> extraHeaders) throws IOException {
        if (uri == null)
            throw new IllegalArgumentException("uri is null");
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.uri = uri;
        requestProperties.clear();
        userAgent = null;
        if (requestHeaders != null) {
            for (Object o : requestHeaders.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                if (e.getKey() != null && e.getValue() != null)
                    requestProperties.put(e.getKey().toString(), e.getValue().toString());
            }
        }
        if (extraHeaders != null) {
            if (!TextUtils.isEmpty(extraHeaders.get("tls_psk")))
                throw new IOException("TLS-PSK streams are not supported by this player");
            userAgent = extraHeaders.get("user-agent");
        }
        for (String key : new java.util.ArrayList<>(requestProperties.keySet())) {
            if ("user-agent".equalsIgnoreCase(key)) {
                if (userAgent == null)
                    userAgent = requestProperties.get(key);
                requestProperties.remove(key);
            }
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        if (player != null) {
            if (surface != null)
                player.setVideoSurface(surface);
            else
                player.clearVideoSurface();
        }
    }

    public void setAudioStreamType(int streamType) {
        this.streamType = streamType;
    }

    /**
     * Unlike android.media.MediaPlayer, which scales each channel by its own value, this stub
     * keeps only the larger of left and right as one ExoPlayer volume, so left-right balance is
     * lost; for example, 0.2 and 0.8 play both channels at 0.8.
     */
    public void setVolume(float left, float right) {
        volume = Math.max(left, right);
        if (player != null)
            player.setVolume(volume);
    }

    public void prepareAsync() throws IOException {
        if (uri == null || context == null)
            throw new IllegalStateException("no data source");
        releasePlayer();
        prepared = false;
        buffering = false;
        videoWidth = videoHeight = 0;
        sampleAspectRatio = null;
        lastBufferPercent = -1;

        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent(userAgent != null ? userAgent : Util.getUserAgent(context, "VPlayer"));
        httpFactory.setDefaultRequestProperties(requestProperties);
        DefaultMediaSourceFactory sourceFactory = new DefaultMediaSourceFactory(new DefaultDataSourceFactory(context, httpFactory));

        player = new SimpleExoPlayer.Builder(context).setMediaSourceFactory(sourceFactory).build();
        if (streamType >= 0) {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(Util.getAudioUsageForStreamType(streamType))
                    .setContentType(Util.getAudioContentTypeForStreamType(streamType))
                    .build(), false);
        }
        player.addListener(playerListener);
        if (surface != null)
            player.setVideoSurface(surface);
        player.setVolume(volume);
        player.setPlayWhenReady(false);
        player.setMediaItem(com.google.android.exoplayer2.MediaItem.fromUri(uri));
        player.prepare();
    }

    public void start() {
        if (player != null) {
            if (player.getPlaybackState() == Player.STATE_ENDED)
                player.seekTo(0);
            player.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (player != null)
            player.setPlayWhenReady(false);
    }

    public void stop() {
        handler.removeCallbacks(bufferingPoll);
        if (player != null)
            player.stop();
    }

    public void reset() {
        releasePlayer();
        uri = null;
        prepared = false;
        videoWidth = videoHeight = 0;
        sampleAspectRatio = null;
    }

    public void release() {
        releasePlayer();
        bufferingUpdateListener = null;
        completionListener = null;
        errorListener = null;
        infoListener = null;
        preparedListener = null;
        videoSizeChangedListener = null;
    }

    private void releasePlayer() {
        handler.removeCallbacks(bufferingPoll);
        if (player != null) {
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    public void seekTo(int msec) {
        if (player != null)
            player.seekTo(msec);
    }

    /**
     * As android.media.MediaPlayer: true once start() was called, until pause, stop or the end,
     * including while the stream buffers.
     */
    public boolean isPlaying() {
        if (player == null)
            return false;
        int state = player.getPlaybackState();
        return player.getPlayWhenReady() && state != Player.STATE_IDLE && state != Player.STATE_ENDED;
    }

    public int getCurrentPosition() {
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    /**
     * -1 while the duration is unknown (not prepared, or a live stream).
     */
    public int getDuration() {
        if (player == null)
            return -1;
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? -1 : (int) duration;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * The pixel aspect ratio as {num, den}, or null before the video size is known.
     */
    public int[] getSampleAspectRatio() {
        return sampleAspectRatio;
    }

    private static int[] toRatio(float ratio) {
        if (ratio <= 0)
            return null;
        int den = 10000;
        int num = Math.round(ratio * den);
        int a = num, b = den;
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return new int[]{num / a, den / a};
    }
}
