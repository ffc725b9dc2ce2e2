/*
 * Runs the screen-mirroring receiver. serve takes one connection and reads its request with
 * AirPlayServer.readRequest. It drops anything but POST /stream, and answers 403 when mirroring is
 * switched off. Otherwise it registers a MirrorSession whose closer closes this socket, then reads
 * header and payload pairs until the stream ends or running or the setting turns off. Codec
 * payloads configure the decoder and may open a Recorder once; video payloads are counted, decoded
 * onto the newest surface and appended to the recording. The sockets list is shared with stop,
 * which closes every open connection so that blocked reads fail. The finally block always releases
 * the decoder.
 */
package airplay;

import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.AppSettings;
import net.TcpServer;

/**
 * The AirPlay screen-mirroring receiver on TCP 7100: a sender posts "POST /stream" (a binary
 * plist) and then sends packets, each a 128-byte header (payload size, payload type 0 video
 * frame / 1 codec data / 2 heartbeat, NTP timestamp; codec data carries the picture size) and its
 * payload. Each connection is one mirror session: onMirrorStart opens the screen, codec data
 * reports the size (onMirrorSizeChanged), frames go to the decoder on the screen's surface and,
 * with recording on, to an H.264 file; the end calls onMirrorStop and onRecordFinished.
 */
final class MirrorServer {
    private static final String TAG = "MirrorServer";

    static final int PORT = 7100;
    static final int HEADER_SIZE = 128;

    static final int TYPE_VIDEO = 0;
    static final int TYPE_CODEC = 1;
    static final int TYPE_HEARTBEAT = 2;

    /** What a packet header says. */
    static final class Header {
        int payloadSize;
        int payloadType;
        long ntpTimestamp;
        int width;
        int height;
    }

    /** Reads a 128-byte packet header (little-endian fields; the size of codec data as floats at 56 and 60). */
    static Header parseHeader(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        Header header = new Header();
        header.payloadSize = buffer.getInt(0);
        // Only the low byte of the short counts: bytes 01 07 give the short 0x0701, masked to 1,
        // which is codec data.
        header.payloadType = buffer.getShort(4) & 0xff;
        header.ntpTimestamp = buffer.getLong(8);
        if (header.payloadType == TYPE_CODEC) {
            // The float is truncated toward zero, so 1920.0 becomes 1920 and 1079.9 becomes 1079.
            header.width = (int) buffer.getFloat(56);
            header.height = (int) buffer.getFloat(60);
        }
        // This check runs after the fields are read. It caps the array that serve allocates at
        // 16777216 bytes, and it rejects sizes whose top bit made them negative.
        if (header.payloadSize < 0 || header.payloadSize > 16 * 1024 * 1024) {
            throw new IllegalArgumentException("bad payload size " + header.payloadSize);
        }
        return header;
    }

    private final MirrorSession.Callback handler;
    private final AppSettings prefs;
    /**
     * Guarded by its own monitor: serve adds and removes its socket, and stop closes a snapshot.
     */
    private final List<Socket> sockets = new ArrayList<>();
    private final TcpServer server = new TcpServer(TAG, "AirMirror", this::serve);
    /**
     * Volatile so that the serve loop sees stop's write without taking a lock.
     */
    private volatile boolean running;

    MirrorServer(MirrorSession.Callback handler, AppSettings prefs) {
        this.handler = handler;
        this.prefs = prefs;
    }

    void start() throws IOException {
        running = true;
        server.start(new InetSocketAddress(PORT));
        Log.i(TAG, "listening on port " + PORT);
    }

    void stop() {
        // The loop tests running only between packets, so a connection blocked in readFully ends
        // when its socket is closed below.
        running = false;
        server.stop();
        List<Socket> open;
        synchronized (sockets) {
            // The snapshot lets the sockets be closed outside the lock, while serve's finally
            // removes them under it.
            open = new ArrayList<>(sockets);
        }
        for (Socket socket : open) {
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void serve(final Socket socket) {
        synchronized (sockets) {
            sockets.add(socket);
        }
        // Stays 0 until a session is opened (nextSessionId starts at 1), so the finally block can
        // tell whether there is a session to close.
        long id = 0;
        MirrorStreamDecoder decoder = new MirrorStreamDecoder();
        Recorder recorder = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            AirPlayServer.Request request = AirPlayServer.readRequest(in);
            // The request gets no reply; the finally block closes the socket.
            if (request == null || !request.method.equals("POST") || !request.path.equals("/stream")) {
                return;
            }
            if (!prefs.isMirroringEnabled()) {
                AirPlayServer.respond(socket.getOutputStream(), 403, "Forbidden");
                return;
            }
            Object plist = request.body.length > 0 ? Plist.parseBinary(request.body) : null;
            String uuid = null;
            if (plist instanceof Map) {
                Object sender = ((Map<?, ?>) plist).get("deviceID");
                uuid = sender != null ? String.valueOf(sender) : null;
            }
            id = MirrorSession.nextSessionId();
            // The closer lets MirrorSession.stopSession end this connection: closing the socket
            // makes the read loop throw and fall into the finally block.
            MirrorSession.openSession(id, MirrorSession.KIND_MIRROR, new Runnable() {
                @Override
                public void run() {
                    closeQuietly(socket);
                }
            });
            MirrorSession.setNeedsSurfaceVideoView(id, prefs.isTextureViewEnabled());
            handler.onMirrorStart(id, null, uuid);

            byte[] headerBytes = new byte[HEADER_SIZE];
            // awaitSurface writes the generation of the surface it returns here. Starting at 0
            // means the first setSurface, which makes the generation 1, is picked up.
            int[] generation = new int[1];
            int width = 0;
            int height = 0;
            boolean recordTried = false;
            while (running && prefs.isMirroringEnabled()) {
                in.readFully(headerBytes);
                Header header = parseHeader(headerBytes);
                byte[] payload = new byte[header.payloadSize];
                in.readFully(payload);
                if (header.payloadType == TYPE_CODEC) {
                    decoder.configure(payload);
                    // recordTried limits the attempt to open a recording to one per connection,
                    // even when opening fails. Later codec packets only add their SPS and PPS to
                    // the same file.
                    if (!recordTried && prefs.isRecordEnabled()) {
                        recordTried = true;
                        try {
                            recorder = Recorder.open(prefs.getRecordPath());
                        } catch (IOException e) {
                            Log.e(TAG, "record", e);
                        }
                    }
                    if (recorder != null) {
                        recorder.writeCodecData(payload);
                    }
                    // width and height start at 0, so the first codec packet with a nonzero size
                    // is reported, and after that only actual changes are.
                    if (header.width != width || header.height != height) {
                        width = header.width;
                        height = header.height;
                        handler.onMirrorSizeChanged(id, width, height, 0, 0);
                    }
                } else if (header.payloadType == TYPE_VIDEO) {
                    MirrorSession.countVideoFrame();
                    // A timeout of 0 never waits. A surface is returned only when its generation
                    // differs from the known one: after setSurface the generation is 1, the
                    // surface is returned and generation[0] becomes 1. Later frames get null until
                    // setSurface or resumeVideo raise it to 2.
                    Surface surface = MirrorSession.awaitSurface(id, generation[0], generation, 0);
                    if (surface != null) {
                        decoder.setSurface(surface);
                    }
                    // A frame is decoded even when no new surface came; the decoder keeps the one
                    // it was last given.
                    decoder.decode(payload, header.ntpTimestamp);
                    if (recorder != null) {
                        recorder.writeFrame(payload);
                    }
                }
            }
        } catch (EOFException e) {
            Log.d(TAG, "stream ended");
        } catch (IOException e) {
            Log.d(TAG, "connection " + socket.getRemoteSocketAddress() + ": " + e);
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        } finally {
            // The socket is closed and unlisted first. The session is closed and onMirrorStop is
            // called only if one was opened.
            closeQuietly(socket);
            synchronized (sockets) {
                sockets.remove(socket);
            }
            decoder.release();
            if (id != 0) {
                MirrorSession.closeSession(id);
                handler.onMirrorStop(id);
            }
            if (recorder != null) {
                // The flag comes from close(), so any failed write during the session reports
                // false.
                handler.onRecordFinished(recorder.close(), recorder.file.getAbsolutePath());
            }
        }
    }

    /** Writes the received stream as an H.264 elementary stream (Annex B) under the record path. */
    static final class Recorder {
        private static final byte[] START_CODE = {0, 0, 0, 1};
        final File file;
        private final OutputStream out;
        private boolean failed;

        private Recorder(File file, OutputStream out) {
            this.file = file;
            this.out = out;
        }

        static Recorder open(String path) throws IOException {
            // A null or empty path records into "."; mkdirs' result is ignored, and an unusable
            // directory fails in FileOutputStream, which serve logs.
            File dir = new File(TextUtils.isEmpty(path) ? "." : path);
            dir.mkdirs();
            String name = "AirPlay-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".h264";
            File file = new File(dir, name);
            return new Recorder(file, new FileOutputStream(file));
        }

        /** The SPS and PPS of an avcC record. */
        void writeCodecData(byte[] avcC) {
            try {
                // Bytes 0 to 4 are the header fields. The low 5 bits of byte 5 give the SPS count:
                // for example, 0xE1 gives one SPS. Each entry is a 2-byte big-endian length and a
                // NAL unit. After the SPS entries, one byte gives the PPS count, which the second
                // pass uses.
                int offset = 5;
                int count = avcC[offset++] & 0x1f;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = 0; i < count; i++) {
                        int length = ((avcC[offset] & 0xff) << 8) | (avcC[offset + 1] & 0xff);
                        out.write(START_CODE);
                        out.write(avcC, offset + 2, length);
                        offset += 2 + length;
                    }
                    if (pass == 0) {
                        count = avcC[offset++] & 0xff;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A malformed record overruns the array and throws, which is caught here; bytes
                // written before that stay in the file.
                Log.e(TAG, "record", e);
                failed = true;
            }
        }

        /** A frame of 4-byte length-prefixed NAL units. */
        void writeFrame(byte[] frame) {
            try {
                int offset = 0;
                while (offset + 4 <= frame.length) {
                    // ByteBuffer defaults to big-endian, so these prefixes read big-endian, unlike
                    // the little-endian header. A tail shorter than 4 bytes is skipped.
                    int length = ByteBuffer.wrap(frame, offset, 4).getInt();
                    out.write(START_CODE);
                    out.write(frame, offset + 4, length);
                    offset += 4 + length;
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "record", e);
                failed = true;
            }
        }

        /** True when the whole stream was written. */
        boolean close() {
            try {
                out.close();
            } catch (IOException e) {
                failed = true;
            }
            // failed is never cleared, so one failure anywhere in the session makes the result
            // false.
            return !failed;
        }
    }
}
