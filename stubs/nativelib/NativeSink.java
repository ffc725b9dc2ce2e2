// Stand-in for the native Miracast media sink (RTP receive, MPEG-TS demux, decoding into the surface), which can't be had; findFreePort is real.
package nativelib;

import android.content.Context;
import android.view.Surface;

import java.io.IOException;
import java.net.DatagramSocket;

/**
 * Only findFreePort does real work. stop and setSurface do nothing: no stream is received, so
 * no picture is shown.
 */
public final class NativeSink {

    private NativeSink() {
    }

    public static void stop() {
    }

    public static void setSurface(Surface nativeSurface) {
    }

    /**
     * Returns the first even UDP port from start (start itself if even) for which both it and the
     * next port (RTP and RTCP) can be bound, or 0 if none is free.
     */
    public static int findFreePort(Context context, int start) {
        for (int port = start + (start & 1); port < 65535; port += 2) {
            if (isFree(port) && isFree(port + 1)) {
                return port;
            }
        }
        return 0;
    }

    private static boolean isFree(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
