// Stand-in for the AirTunes audio stream's decryption (AES with the FairPlay/RSA-wrapped key) and its ALAC/AAC decoding, which can't be had: the sender sends plain 16-bit PCM in the clear.
package airplay;

/** Turns one RTP audio payload into 16-bit little-endian PCM. */
final class AudioStreamDecoder {
    private final int channels;

    /** fmtp: the ANNOUNCE's a=fmtp line for the stream (ignored here, the payload is PCM already). */
    AudioStreamDecoder(String fmtp, int channels) {
        this.channels = channels;
    }

    int getChannels() {
        return channels;
    }

    /** The payload as PCM: the plain stream is PCM already. */
    byte[] decode(byte[] payload, int offset, int length) {
        byte[] pcm = new byte[length - length % (2 * channels)];
        System.arraycopy(payload, offset, pcm, 0, pcm.length);
        return pcm;
    }
}
