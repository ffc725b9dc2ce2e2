/*
 * Runs an RTSP audio receiver. TcpServer hands each accepted socket to serve, which reads requests
 * in a loop and passes each one to handle. ANNOUNCE must come before SETUP: it parses the SDP
 * format and takes the single active slot. SETUP opens three UDP sockets, a decoder and an
 * AudioTrack, starts the receive thread that decodes and plays RTP packets, and opens a
 * MirrorSession audio session. The connections list and the active field are shared across threads
 * and guarded by the connections monitor. close is the single teardown path, and only its first
 * call per connection has any effect.
 */
package airplay;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;

import com.velderex.receiver.app.VeldeRexAppImpl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import net.MdnsAnnouncer;
import net.TcpServer;
import util.NetworkUtils;

/**
 * The AirTunes (RAOP) receiver: the sender's RTSP exchange on TCP 5000 (ANNOUNCE, SETUP, RECORD,
 * SET_PARAMETER, FLUSH, TEARDOWN) opens one audio session; its RTP audio arrives on a UDP port
 * given in SETUP and plays through an AudioTrack at the sender's volume times the session-0 gain;
 * its metadata (DMAP), artwork and progress go to the Callback and MirrorSession. Announced as
 * _raop._tcp.
 */
final class RaopServer {
    private static final String TAG = "RaopServer";

    static final int PORT = 5000;
    private static final int DACP_PORT = 3689;

    /** One sender's RTSP connection and its audio stream. */
    final class Connection {
        final Socket socket;
        /**
         * Zero means no ANNOUNCE has been accepted yet; SETUP refuses the request with 455 in that
         * state.
         */
        long sessionId;
        /**
         * Set once the MirrorSession session has been opened and onAudioStart has fired; close
         * uses it to decide whether to end the session and notify the handler.
         */
        boolean started;
        int sampleRate = 44100;
        int channels = 2;
        String fmtp;
        float senderGain = 1.0f;
        /**
         * Starts at -1, which no computed gain equals, so the first played packet always applies a
         * volume to the track.
         */
        float appliedGain = -1;
        DatagramSocket data;
        DatagramSocket control;
        DatagramSocket timing;
        AudioStreamDecoder decoder;
        AudioTrack track;

        Connection(Socket socket) {
            this.socket = socket;
        }
    }

    private final MirrorSession.Callback handler;
    private final InetAddress address;
    private final String deviceName;
    /**
     * Every connection not yet closed; membership is what makes close run at most once per
     * connection.
     */
    private final List<Connection> connections = new ArrayList<>();
    /**
     * The one connection whose audio is current; a new ANNOUNCE from a different connection
     * replaces it.
     */
    private Connection active;
    private final TcpServer server = new TcpServer(TAG, "AirTunes", this::serve);
    private volatile boolean running;
    private final MdnsAnnouncer mdns = new MdnsAnnouncer(TAG, this);

    RaopServer(MirrorSession.Callback handler, InetAddress address, String deviceName) {
        this.handler = handler;
        // Falls back to the local interface address and the device model when no address or name
        // is given.
        this.address = address != null ? address : NetworkUtils.getLocalInetAddress();
        this.deviceName = TextUtils.isEmpty(deviceName) ? android.os.Build.MODEL : deviceName;
    }

    void start() throws IOException {
        running = true;
        server.start(new InetSocketAddress(PORT));
        // The mDNS registration runs on its own thread so that start returns once the TCP socket
        // is listening.
        new Thread(new Runnable() {
            @Override
            public void run() {
                announce();
            }
        }, "AirTunes-mdns").start();
        Log.i(TAG, "listening on port " + PORT);
    }

    void stop() {
        running = false;
        server.stop();
        List<Connection> open;
        synchronized (connections) {
            // Copied under the lock because close removes entries from the list while the loop
            // below runs.
            open = new ArrayList<>(connections);
        }
        for (Connection connection : open) {
            close(connection);
        }
        mdns.close("AirTunes-mdns-close");
    }

    private void announce() {
        try {
            if (!mdns.enabled()) {
                return;
            }
            Map<String, String> txt = new LinkedHashMap<>();
            txt.put("txtvers", "1");
            txt.put("ch", "2");
            txt.put("cn", "0");
            txt.put("et", "0");
            txt.put("md", "0,1,2");
            txt.put("sr", "44100");
            txt.put("ss", "16");
            txt.put("tp", "UDP");
            txt.put("vn", "3");
            txt.put("am", "AppleTV2,1");
            // The service name is the device id with its colons stripped, then "@", then the
            // display name.
            String name = AirPlayServer.deviceId(address).replace(":", "") + "@" + deviceName;
            mdns.register(address, deviceName, ServiceInfo.create("_raop._tcp.local.", name, PORT, 0, 0, txt),
                    () -> running);
        } catch (Throwable e) {
            Log.e(TAG, "mDNS announcement failed", e);
        }
    }

    // ============================================================ RTSP

    private void serve(Socket socket) {
        Connection connection = new Connection(socket);
        synchronized (connections) {
            connections.add(connection);
        }
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            AirPlayServer.Request request;
            // Ends when stop clears running, when the stream ends, or when handle returns false
            // after TEARDOWN; the finally block then closes the connection in every case.
            while (running && (request = AirPlayServer.readRequest(in)) != null) {
                if (!handle(connection, request, out)) {
                    break;
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "connection " + socket.getRemoteSocketAddress() + ": " + e);
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        } finally {
            close(connection);
        }
    }

    /**
     * The CSeq header is echoed so the sender can match the reply to its request. Content-Length
     * is always sent, as 0 when there is no body.
     */
    private static void respond(OutputStream out, AirPlayServer.Request request, int status, String reason,
                                Map<String, String> headers, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("RTSP/1.0 ").append(status).append(' ').append(reason).append("\r\n");
        String cseq = request.header("CSeq");
        if (cseq != null) {
            head.append("CSeq: ").append(cseq).append("\r\n");
        }
        head.append("Server: AirTunes/130.14\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
        }
        head.append("Content-Length: ").append(body != null ? body.length : 0).append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }

    /** Handles one request; false ends the connection (after TEARDOWN). */
    private boolean handle(Connection c, AirPlayServer.Request request, OutputStream out) throws IOException {
        String method = request.method;
        Map<String, String> headers = new LinkedHashMap<>();
        if (method.equals("OPTIONS")) {
            headers.put("Public", "ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER");
            respond(out, request, 200, "OK", headers, null);
        } else if (method.equals("ANNOUNCE")) {
            if (!announceSession(c, new String(request.body, StandardCharsets.UTF_8))) {
                respond(out, request, 453, "Not Enough Bandwidth", null, null);
                return true;
            }
            respond(out, request, 200, "OK", null, null);
        } else if (method.equals("SETUP")) {
            if (c.sessionId == 0) {
                respond(out, request, 455, "Method Not Valid in This State", null, null);
                return true;
            }
            setup(c, request);
            headers.put("Transport", "RTP/AVP/UDP;unicast;mode=record;server_port=" + c.data.getLocalPort()
                    + ";control_port=" + c.control.getLocalPort() + ";timing_port=" + c.timing.getLocalPort());
            headers.put("Session", "1");
            headers.put("Audio-Jack-Status", "connected; type=analog");
            respond(out, request, 200, "OK", headers, null);
        } else if (method.equals("RECORD")) {
            if (c.track != null) {
                c.track.play();
            }
            MirrorSession.setAudioPlaying(true);
            // The value is in samples: a quarter second plus the latency preference, converted as
            // if it were milliseconds. For example, at 44100 Hz with 100 it is 11025 + 4410 =
            // 15435.
            headers.put("Audio-Latency", String.valueOf(c.sampleRate / 4
                    + VeldeRexAppImpl.getInstance().getPrefs().getAudioLatency() * c.sampleRate / 1000));
            respond(out, request, 200, "OK", headers, null);
        } else if (method.equals("SET_PARAMETER")) {
            setParameter(c, request);
            respond(out, request, 200, "OK", null, null);
        } else if (method.equals("GET_PARAMETER")) {
            String body = new String(request.body, StandardCharsets.UTF_8).trim();
            // Only the "volume" query gets a body, formatted as the sender's gain in dB; a gain of
            // 1 reports 0.000000 and a gain of 0 reports -144.000000.
            byte[] reply = body.equals("volume")
                    ? String.format(Locale.US, "volume: %.6f\r\n", gainToDb(c.senderGain)).getBytes(StandardCharsets.UTF_8)
                    : null;
            respond(out, request, 200, "OK", null, reply);
        } else if (method.equals("FLUSH")) {
            MirrorSession.setAudioPlaying(false);
            // Pausing and then flushing discards the audio already queued, so playback resumes
            // cleanly after the next RECORD.
            if (c.track != null) {
                c.track.pause();
                c.track.flush();
            }
            respond(out, request, 200, "OK", null, null);
        } else if (method.equals("TEARDOWN")) {
            headers.put("Connection", "close");
            respond(out, request, 200, "OK", headers, null);
            return false;
        } else {
            respond(out, request, 501, "Not Implemented", null, null);
        }
        return true;
    }

    /**
     * The SDP of ANNOUNCE: "a=rtpmap:96 L16/44100/2" or "a=rtpmap:96 AppleLossless" with
     * "a=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100" (channels 7th, sample rate 11th). The sender
     * becomes the audio session; a running one of another sender ends unless new connections are blocked.
     */
    private boolean announceSession(Connection c, String sdp) {
        // Lines are read in order, so an fmtp line with at least 11 fields overrides the rtpmap
        // values. "a=rtpmap:96 L16/44100/2" gives a rate of 44100 and 2 channels, while
        // "AppleLossless" has no slash and leaves the defaults unchanged.
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=rtpmap:")) {
                String[] codec = line.substring(line.indexOf(' ') + 1).trim().split("/");
                if (codec.length >= 2) {
                    c.sampleRate = Integer.parseInt(codec[1].trim());
                }
                if (codec.length >= 3) {
                    c.channels = Integer.parseInt(codec[2].trim());
                }
            } else if (line.startsWith("a=fmtp:")) {
                c.fmtp = line.substring(line.indexOf(' ') + 1).trim();
                String[] f = c.fmtp.split(" ");
                if (f.length >= 11) {
                    c.channels = Integer.parseInt(f[6]);
                    c.sampleRate = Integer.parseInt(f[10]);
                }
            }
        }
        Connection previous;
        // The check against the block-new-connection preference and the takeover of active happen
        // under one lock, so two concurrent ANNOUNCEs cannot both see the slot as free.
        synchronized (connections) {
            previous = active;
            if (previous != null && previous != c
                    && VeldeRexAppImpl.getInstance().getPrefs().isBlockNewConnection()) {
                return false;
            }
            active = c;
        }
        // The replaced sender is closed after the lock is released, because close takes the same
        // lock and also closes sockets and the track.
        if (previous != null && previous != c) {
            close(previous);
        }
        // A repeated ANNOUNCE on the same connection keeps the session id it already has.
        if (c.sessionId == 0) {
            c.sessionId = MirrorSession.nextSessionId();
        }
        return true;
    }

    /** SETUP: the UDP ports, the audio output; the audio session starts. */
    private void setup(final Connection c, AirPlayServer.Request request) throws IOException {
        // Resources are created only on the first SETUP; a later SETUP reuses them and only
        // refreshes the remote control.
        if (c.data == null) {
            c.data = new DatagramSocket();
            c.control = new DatagramSocket();
            c.timing = new DatagramSocket();
            c.decoder = new AudioStreamDecoder(c.fmtp, c.channels);
            try {
                int channelMask = c.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                // The buffer is at least one second's worth of frames, counted in bytes times 2;
                // at 44100 Hz that is at least 88200 bytes, half a second of 16-bit stereo.
                int size = Math.max(AudioTrack.getMinBufferSize(c.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT),
                        c.sampleRate) * 2;
                c.track = new AudioTrack(AudioManager.STREAM_MUSIC, c.sampleRate, channelMask,
                        AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            } catch (Throwable e) {
                Log.e(TAG, "no audio output", e);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    receive(c);
                }
            }, "AirTunes-rtp").start();
        }
        String dacpId = request.header("DACP-ID");
        String activeRemote = request.header("Active-Remote");
        if (dacpId != null && activeRemote != null) {
            findRemoteControl(c.socket.getInetAddress(), dacpId, activeRemote);
        }
        if (!c.started) {
            c.started = true;
            // The runnable lets MirrorSession end this connection itself through the same close
            // path.
            MirrorSession.openSession(c.sessionId, MirrorSession.KIND_AUDIO, new Runnable() {
                @Override
                public void run() {
                    close(c);
                }
            });
            handler.onAudioStart();
        }
    }

    /**
     * The sender's remote-control (DACP) service: its address is the sender's, its port the one
     * announced as _dacp._tcp "iTunes_Ctrl_&lt;DACP-ID&gt;" (the default DACP port when the
     * announcement is off or gives none).
     */
    private void findRemoteControl(final InetAddress host, final String dacpId, final String activeRemote) {
        // Records the default port right away, so a remote control is available even before the
        // lookup below finishes or if it fails.
        MirrorSession.setRemoteControl(host, DACP_PORT, activeRemote);
        final JmDNS jmdns = mdns.get();
        if (jmdns == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks for up to 3000 ms on a separate thread; a found port replaces the
                // default, and when nothing is found the default remains.
                ServiceInfo info = jmdns.getServiceInfo("_dacp._tcp.local.", "iTunes_Ctrl_" + dacpId, 3000);
                if (info != null && info.getPort() > 0) {
                    MirrorSession.setRemoteControl(host, info.getPort(), activeRemote);
                }
            }
        }, "AirTunes-dacp").start();
    }

    /** SET_PARAMETER: volume and progress (text/parameters), DMAP metadata, artwork. */
    private void setParameter(Connection c, AirPlayServer.Request request) {
        String type = request.header("Content-Type");
        type = type != null ? type : "";
        if (type.startsWith("text/parameters")) {
            Map<String, String> params = AirPlayServer.parseParameters(request.body);
            String volume = params.get("volume");
            if (volume != null) {
                // The volume arrives in dB and is stored as a linear gain; the receive thread
                // applies it to the next packet.
                c.senderGain = dbToGain(Float.parseFloat(volume));
            }
            String progress = params.get("progress");
            if (progress != null) {
                // Progress is three slash-separated numbers, start, current and end, passed on
                // together with the sample rate.
                String[] p = progress.split("/");
                MirrorSession.setAudioProgress(Long.parseLong(p[0].trim()), Long.parseLong(p[1].trim()),
                        Long.parseLong(p[2].trim()), c.sampleRate);
            }
        } else if (type.startsWith("application/x-dmap-tagged")) {
            // The DMAP tags are mapped to album (asal), artist (asar) and title (minm); absent
            // tags leave the earlier values untouched.
            Map<String, String> items = Dmap.parseStrings(request.body);
            if (items.containsKey("asal")) {
                handler.onAudioAlbum(items.get("asal"));
            }
            if (items.containsKey("asar")) {
                handler.onAudioArtist(items.get("asar"));
            }
            if (items.containsKey("minm")) {
                handler.onAudioTitle(items.get("minm"));
            }
        } else if (type.startsWith("image/") && !type.equals("image/none") && request.body.length > 0) {
            handler.onAudioArtwork(request.body);
        }
    }

    /** The sender's volume in dB (-30..0, -144 muted) as a gain 0..1. */
    static float dbToGain(float db) {
        // Values at or below -144 mean muted. Other values are clamped to -30..0 first, so -15
        // gives about 0.178, -40 gives about 0.0316, and 0 gives 1.
        if (db <= -144f) {
            return 0f;
        }
        return (float) Math.pow(10, Math.max(-30f, Math.min(0f, db)) / 20.0);
    }

    private static float gainToDb(float gain) {
        // This is the inverse of dbToGain; zero or a negative gain reports the muted value -144.
        return gain <= 0 ? -144f : (float) (20 * Math.log10(gain));
    }

    // ============================================================ RTP audio

    /** Reads the RTP audio packets (payload type 96) and plays them. */
    private void receive(Connection c) {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // The only way out is an IOException from receive, which happens once close closes the
        // data socket.
        while (true) {
            try {
                c.data.receive(packet);
            } catch (IOException e) {
                return;
            }
            // A packet needs more than the 12-byte RTP header. The 0x7f mask drops the marker bit
            // so that only payload type 96 (0x60) passes.
            if (packet.getLength() <= 12 || (buffer[1] & 0x7f) != 0x60) {
                continue;
            }
            MirrorSession.countAudioPacket();
            byte[] pcm = c.decoder.decode(buffer, 12, packet.getLength() - 12);
            AudioTrack track = c.track;
            if (track != null) {
                // The sender's gain is multiplied by the session-0 volume; setVolume is called
                // only when the product changes, not on every packet.
                float gain = c.senderGain * MirrorSession.getSessionVolume(0L);
                if (gain != c.appliedGain) {
                    track.setVolume(gain);
                    c.appliedGain = gain;
                }
                track.write(pcm, 0, pcm.length);
            }
        }
    }

    // ============================================================ end

    /** Ends the connection and its audio session (once). */
    private void close(Connection c) {
        boolean started;
        synchronized (connections) {
            // A failed remove means another caller already closed this connection, which makes
            // every later call a no-op.
            if (!connections.remove(c)) {
                return;
            }
            if (active == c) {
                active = null;
            }
            // started is read under the lock together with the removal, so the session-ending
            // steps below run at most once.
            started = c.started;
        }
        try {
            c.socket.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (DatagramSocket s : new DatagramSocket[] {c.data, c.control, c.timing}) {
            if (s != null) {
                s.close();
            }
        }
        if (c.track != null) {
            try {
                // stop can throw when the track was never started or initialized, so the error is
                // ignored and release still runs.
                c.track.stop();
            } catch (Throwable e) {
                // not playing
            }
            c.track.release();
        }
        if (started) {
            MirrorSession.closeSession(c.sessionId);
            MirrorSession.clearAudioProgress();
            MirrorSession.setRemoteControl(null, 0, null);
            handler.onAudioStop();
        }
    }
}
