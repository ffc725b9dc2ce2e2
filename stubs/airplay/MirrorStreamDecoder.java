// Stand-in for the mirror stream's FairPlay decryption and its H.264 decoding into the screen's Surface, which can't be had: the sender sends the H.264 stream in the clear, and nothing is drawn.
package airplay;

import android.view.Surface;

/** Takes the stream's codec data and frames for the session's surface; it only keeps count. */
final class MirrorStreamDecoder {
    private Surface surface;
    private byte[] codecData;
    private long framesDecoded;

    /** The avcC record (SPS/PPS) of the stream; a new one restarts the decoder. */
    void configure(byte[] avcC) {
        codecData = avcC;
    }

    /** The surface frames go to; null detaches it. */
    void setSurface(Surface surface) {
        this.surface = surface;
    }

    /** One frame (length-prefixed NAL units); decoded only with codec data and a surface. */
    boolean decode(byte[] frame, long ptsNanos) {
        if (codecData == null || surface == null) {
            return false;
        }
        framesDecoded++;
        return true;
    }

    long getFramesDecoded() {
        return framesDecoded;
    }

    void release() {
        surface = null;
        codecData = null;
    }
}
