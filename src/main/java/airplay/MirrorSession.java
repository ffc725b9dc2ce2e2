package airplay;

import android.util.Log;
import android.view.Surface;

import com.velderex.receiver.app.VeldeRexAppImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.AppSettings;

/**
 * The AirPlay receiver's session registry. The servers (video/photo control channel, audio,
 * mirroring) open and close sessions here and relay the sender's events to the registered
 * Callback; the players push their state (playing, position, duration, buffering) here and the
 * control channel answers the sender from it.
 */
public class MirrorSession {
    private static final String TAG = "MirrorSession";

    /** Receives the sender's events. Called on worker threads, never on the main thread. */
    public interface Callback {
        boolean isRequestAllowed(String contentLocation, String contentUUID);

        void onPlayVideo(long contextId, String url, float startPosition, String contentUUID, String hlsKey);

        void onVideoStart(long contextId, String contentLocation, String contentUUID);

        void onVideoStop(long contextId);

        void onShowPhoto(long contextId, String path, String contentUUID);

        void onPhotoStart(long contextId, String path, String contentUUID);

        void onPhotoStop(long contextId);

        void onSlideshowStart(long contextId, String contentLocation, String contentUUID);

        void onSlideshowStop(long contextId);

        void onVolume(long contextId, float volume);

        void onSeek(long contextId, float position);

        void onPlaybackStateChanged(long contextId, int state);

        void onStop(long contextId);

        void onAudioStart();

        void onAudioStop();

        void onAudioUrl(String url);

        void onAudioTitle(String name);

        void onAudioAlbum(String name);

        void onAudioArtist(String name);

        void onAudioArtwork(byte[] data);

        void onMirrorStart(long contextId, String contentLocation, String contentUUID);

        void onMirrorSizeChanged(long contextId, int width, int height, int rotation, int uiFlags);

        void onMirrorStop(long contextId);

        void onShowPasscode(String passcode);

        void onHidePasscode();

        void onRecordFinished(boolean success, String file);
    }

    // playback states pushed by the players
    public static final int STATE_PLAYING = 0;
    public static final int STATE_PAUSED = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_STOPPED = 3;

    // session kinds, in the order of stopSession's flags
    static final int KIND_MEDIA = 0;
    static final int KIND_AUDIO = 1;
    static final int KIND_MIRROR = 2;

    /** The registered handler of the sender's events; null while no AirPlay receiver runs. */
    public static volatile Callback current;

    /** What is known of one session: what its player pushed and what the servers attached. */
    static class SessionInfo {
        final long id;
        final int kind;
        final Runnable closer;
        int state = -1;
        boolean ended;
        float position;
        float duration;
        float buffering;
        Surface surface;
        int surfaceGeneration;
        boolean needsSurfaceVideoView;

        SessionInfo(long id, int kind, Runnable closer) {
            this.id = id;
            this.kind = kind;
            this.closer = closer;
        }
    }

    private static final Object lock = new Object();
    private static final Map<Long, SessionInfo> sessions = new HashMap<>();
    private static final Map<Long, Float> volumes = new HashMap<>();

    // audio progress as the sender reports it: RTP timestamps at the stream's sample rate
    private static long progressStart;
    private static long progressCurrent;
    private static long progressEnd;
    private static int sampleRate = 44100;
    private static long progressAtNanos;
    private static boolean audioPlaying;

    // sender's remote-control (DACP) service of the audio session
    private static InetAddress remoteHost;
    private static int remotePort;
    private static String remoteActive;
    private static ExecutorService commandExecutor;

    // frame and packet counters for the fps text
    private static long videoFrames;
    private static long audioPackets;
    private static long videoFramesSeen;
    private static long audioPacketsSeen;
    private static long videoSeenAtNanos;
    private static long audioSeenAtNanos;

    // ============================================================ receivers

    private static final Object serverLock = new Object();
    private static AirPlayServer airPlayServer;
    private static boolean airTunesRunning;
    private static RaopServer raopServer;
    private static MirrorServer mirrorServer;
    private static long lastSessionId;
    private static ExecutorService eventExecutor;

    /**
     * Starts the AirPlay video/photo receiver (control channel on TCP 7000, announced on the
     * address) with the handler as the receiver of its events; a running one is restarted, so a
     * new address or changed settings take effect.
     */
    public static void startAirPlay(Callback handler, InetAddress address) {
        synchronized (serverLock) {
            stopAirPlayServer();
            current = handler;
            AppSettings prefs = VeldeRexAppImpl.getInstance().getPrefs();
            AirPlayServer server = new AirPlayServer(handler, address, VeldeRexAppImpl.getInstance(),
                    prefs.getDeviceName(), prefs.getAirPlaySecurityMode(), prefs.getAirPlayPassword());
            try {
                server.start();
                synchronized (lock) {
                    airPlayServer = server;
                }
            } catch (IOException e) {
                Log.e(TAG, "AirPlay receiver failed to start", e);
                server.stop();
            }
        }
    }

    /** Stops the AirPlay video/photo receiver: its port closes and its sessions end. */
    public static void stopAirPlay() {
        synchronized (serverLock) {
            stopAirPlayServer();
            if (!airTunesRunning) {
                current = null;
            }
        }
    }

    private static void stopAirPlayServer() {
        AirPlayServer server;
        synchronized (lock) {
            server = airPlayServer;
            airPlayServer = null;
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the AirPlay audio and mirroring receiver with the handler as the receiver of its events. */
    public static void startAirTunes(Callback handler, InetAddress address) {
        synchronized (serverLock) {
            stopAirTunesServers();
            current = handler;
            airTunesRunning = true;
            AppSettings prefs = VeldeRexAppImpl.getInstance().getPrefs();
            RaopServer raop = new RaopServer(handler, address, prefs.getDeviceName());
            MirrorServer mirror = new MirrorServer(handler, prefs);
            try {
                raop.start();
                mirror.start();
            } catch (IOException e) {
                Log.e(TAG, "AirTunes receiver failed to start", e);
            }
            raopServer = raop;
            mirrorServer = mirror;
        }
    }

    private static void stopAirTunesServers() {
        if (raopServer != null) {
            raopServer.stop();
            raopServer = null;
        }
        if (mirrorServer != null) {
            mirrorServer.stop();
            mirrorServer = null;
        }
    }

    /** Stops the AirPlay audio and mirroring receiver; its sessions end. */
    public static void stopAirTunes() {
        synchronized (serverLock) {
            airTunesRunning = false;
            stopAirTunesServers();
            stopSession(false, true, true);
            if (airPlayServer == null) {
                current = null;
            }
        }
    }

    // ============================================================ sessions (servers)

    /** A new session id, unique among all the servers' sessions (0 stays the audio output's). */
    static long nextSessionId() {
        synchronized (lock) {
            return ++lastSessionId;
        }
    }

    /** Registers a session; closer ends it on the server's side (drops its connection). */
    static void openSession(long id, int kind, Runnable closer) {
        synchronized (lock) {
            sessions.put(id, new SessionInfo(id, kind, closer));
        }
    }

    static void closeSession(long id) {
        synchronized (lock) {
            sessions.remove(id);
            volumes.remove(id);
            lock.notifyAll();
        }
    }

    static SessionInfo getSession(long id) {
        synchronized (lock) {
            return sessions.get(id);
        }
    }

    /** Copy of the session's pushed state: {state, ended(0/1), position, duration, buffering}. */
    static float[] getPlaybackInfo(long id) {
        synchronized (lock) {
            SessionInfo info = sessions.get(id);
            if (info == null) {
                return null;
            }
            return new float[] {info.state, info.ended ? 1 : 0, info.position, info.duration, info.buffering};
        }
    }

    /** The open session; reports for sessions already ended land in a throw-away record. */
    private static SessionInfo sessionFor(long id) {
        SessionInfo info = sessions.get(id);
        return info != null ? info : new SessionInfo(id, KIND_MEDIA, null);
    }

    /**
     * Ends the open sessions of the kinds selected: video/photo sessions, the audio session and
     * mirror sessions.
     */
    public static void stopSession(boolean media, boolean audio, boolean mirror) {
        List<Runnable> closers = new ArrayList<>();
        synchronized (lock) {
            for (SessionInfo info : new ArrayList<>(sessions.values())) {
                boolean selected = (info.kind == KIND_MEDIA && media) || (info.kind == KIND_AUDIO && audio)
                        || (info.kind == KIND_MIRROR && mirror);
                if (selected) {
                    sessions.remove(info.id);
                    if (info.closer != null) {
                        closers.add(info.closer);
                    }
                }
            }
            lock.notifyAll();
        }
        for (Runnable closer : closers) {
            try {
                closer.run();
            } catch (Throwable e) {
                Log.e(TAG, "", e);
            }
        }
    }

    // ============================================================ player state (players)

    public static void setState(final long sessionId, final int state, boolean ended) {
        final AirPlayServer server;
        synchronized (lock) {
            SessionInfo info = sessionFor(sessionId);
            boolean changed = info.state != state;
            info.state = state;
            info.ended = ended;
            server = changed && sessions.containsKey(sessionId) ? airPlayServer : null;
            if (server != null && eventExecutor == null) {
                eventExecutor = Executors.newSingleThreadExecutor();
            }
        }
        if (server != null) {
            // the players report on the main thread; the sender is told on a worker
            eventExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    server.sendEvent(sessionId, state);
                }
            });
        }
    }

    /** Duration in seconds. */
    public static void setDuration(long sessionId, float duration) {
        synchronized (lock) {
            sessionFor(sessionId).duration = duration;
        }
    }

    /** Position in seconds. */
    public static void setPosition(long sessionId, float position) {
        synchronized (lock) {
            sessionFor(sessionId).position = position;
        }
    }

    /** Buffered part, 0..1. */
    public static void setBufferingProgress(long sessionId, float progress) {
        synchronized (lock) {
            sessionFor(sessionId).buffering = progress;
        }
    }

    /** Gain of a session's audio output, 0..1; session 0 is the AirTunes audio output. */
    public static void setSessionVolume(long sessionId, float volume) {
        synchronized (lock) {
            volumes.put(sessionId, volume);
        }
    }

    static float getSessionVolume(long sessionId) {
        synchronized (lock) {
            Float volume = volumes.get(sessionId);
            return volume != null ? volume : 1.0f;
        }
    }

    // ============================================================ mirror surfaces

    /** Whether the session's picture needs the SurfaceVideoView (the server says so). */
    public static boolean needsSurfaceVideoView(long sessionId) {
        synchronized (lock) {
            SessionInfo info = sessions.get(sessionId);
            return info != null && info.needsSurfaceVideoView;
        }
    }

    static void setNeedsSurfaceVideoView(long sessionId, boolean needs) {
        synchronized (lock) {
            sessionFor(sessionId).needsSurfaceVideoView = needs;
        }
    }

    /** Hands the screen's surface to the session; its decoder renders into it. */
    public static void setSurface(long sessionId, Surface surface) {
        synchronized (lock) {
            SessionInfo info = sessionFor(sessionId);
            info.surface = surface;
            info.surfaceGeneration++;
            lock.notifyAll();
        }
    }

    /** The screen's surface came back: the session re-attaches its decoder to it. */
    public static void resumeVideo(long sessionId) {
        synchronized (lock) {
            SessionInfo info = sessions.get(sessionId);
            if (info != null) {
                info.surfaceGeneration++;
                lock.notifyAll();
            }
        }
    }

    /**
     * Waits until the session has a surface newer than knownGeneration (or the timeout passes);
     * returns the surface and writes its generation to generationOut[0]. Null when the session
     * ended or no surface came.
     */
    static Surface awaitSurface(long sessionId, int knownGeneration, int[] generationOut, long timeoutMs)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (true) {
                SessionInfo info = sessions.get(sessionId);
                if (info == null) {
                    return null;
                }
                if (info.surface != null && info.surfaceGeneration != knownGeneration) {
                    generationOut[0] = info.surfaceGeneration;
                    return info.surface;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                lock.wait(left);
            }
        }
    }

    // ============================================================ audio (AirTunes)

    /** The sender's "progress: start/current/end" in RTP timestamps. */
    static void setAudioProgress(long start, long current, long end, int rate) {
        synchronized (lock) {
            progressStart = start;
            progressCurrent = current;
            progressEnd = end;
            if (rate > 0) {
                sampleRate = rate;
            }
            progressAtNanos = System.nanoTime();
        }
    }

    static void setAudioPlaying(boolean playing) {
        synchronized (lock) {
            if (audioPlaying && !playing) {
                // freeze the position where it stopped
                progressCurrent += (System.nanoTime() - progressAtNanos) * sampleRate / 1000000000L;
            }
            progressAtNanos = System.nanoTime();
            audioPlaying = playing;
        }
    }

    static void clearAudioProgress() {
        synchronized (lock) {
            progressStart = progressCurrent = progressEnd = 0;
            audioPlaying = false;
        }
    }

    /** Position of the audio session's track, in seconds. */
    public static double getPosition() {
        synchronized (lock) {
            long current = progressCurrent;
            if (audioPlaying) {
                current += (System.nanoTime() - progressAtNanos) * sampleRate / 1000000000L;
            }
            double position = (double) (current - progressStart) / sampleRate;
            double duration = getDuration();
            if (duration > 0 && position > duration) {
                position = duration;
            }
            return Math.max(0, position);
        }
    }

    /** Duration of the audio session's track, in seconds. */
    public static double getDuration() {
        synchronized (lock) {
            return Math.max(0, (double) (progressEnd - progressStart) / sampleRate);
        }
    }

    /** Where the audio session's sender takes remote-control (DACP) commands. */
    static void setRemoteControl(InetAddress host, int port, String activeRemote) {
        synchronized (lock) {
            remoteHost = host;
            remotePort = port;
            remoteActive = activeRemote;
        }
    }

    /** Sends a remote-control command (previtem, playpause, nextitem, ...) to the audio sender. */
    public static void sendCommand(final String command) {
        final InetAddress host;
        final int port;
        final String activeRemote;
        synchronized (lock) {
            host = remoteHost;
            port = remotePort;
            activeRemote = remoteActive;
            if (host == null || port <= 0) {
                Log.w(TAG, "sendCommand(" + command + "): no remote control for the audio session");
                return;
            }
            if (commandExecutor == null) {
                commandExecutor = Executors.newSingleThreadExecutor();
            }
        }
        commandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), 3000);
                    socket.setSoTimeout(3000);
                    String request = "GET /ctrl-int/1/" + command + " HTTP/1.1\r\n"
                            + "Host: " + host.getHostAddress() + ":" + port + "\r\n"
                            + "Active-Remote: " + activeRemote + "\r\n"
                            + "Connection: close\r\n\r\n";
                    OutputStream out = socket.getOutputStream();
                    out.write(request.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[512];
                    int n = in.read(buffer);
                    Log.d(TAG, "sendCommand(" + command + "): "
                            + (n > 0 ? new String(buffer, 0, n, StandardCharsets.US_ASCII).split("\r\n")[0] : "no reply"));
                } catch (IOException e) {
                    Log.e(TAG, "sendCommand(" + command + ")", e);
                }
            }
        });
    }

    // ============================================================ fps text

    static void countVideoFrame() {
        synchronized (lock) {
            videoFrames++;
        }
    }

    static void countAudioPacket() {
        synchronized (lock) {
            audioPackets++;
        }
    }

    /**
     * Rates since the previous call: video frames per second and/or audio packets per second, or
     * null when neither is asked for.
     */
    public static String getFpsText(boolean video, boolean audio) {
        synchronized (lock) {
            long now = System.nanoTime();
            StringBuilder text = new StringBuilder();
            if (video) {
                double seconds = videoSeenAtNanos == 0 ? 0 : (now - videoSeenAtNanos) / 1e9;
                long frames = videoFrames - videoFramesSeen;
                text.append(String.format("%.1f fps", seconds > 0 ? frames / seconds : 0.0));
                videoFramesSeen = videoFrames;
                videoSeenAtNanos = now;
            }
            if (audio) {
                double seconds = audioSeenAtNanos == 0 ? 0 : (now - audioSeenAtNanos) / 1e9;
                long packets = audioPackets - audioPacketsSeen;
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(String.format("%.1f pps", seconds > 0 ? packets / seconds : 0.0));
                audioPacketsSeen = audioPackets;
                audioSeenAtNanos = now;
            }
            return text.length() > 0 ? text.toString() : null;
        }
    }

    // ============================================================ BLE announcement

    /**
     * Fills the 8 bytes of the AirPlay-target advertisement (type 0x09, length 6, flags, config
     * seed, IPv4 address) and returns the manufacturer id they are advertised under.
     */
    public static int encode(int seed, byte[] ipv4, byte[] out) {
        out[0] = 0x09;
        out[1] = 0x06;
        out[2] = 0x03;
        out[3] = (byte) seed;
        System.arraycopy(ipv4, 0, out, 4, 4);
        return 0x004C;
    }
}
