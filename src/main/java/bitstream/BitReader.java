/*
 * Reads bits most-significant first from a byte range, stepping over any 0x03 byte that follows
 * two 0x00 bytes, the H.264 emulation-prevention rule. Position is a byte index plus a bit index
 * from 0 to 7. Every method that moves it ends with checkPosition, which lets the reader stand
 * exactly at limit only on a byte boundary. Exp-Golomb decoding (readUe, readSeV) is built on
 * readBit and readBits, while hasBitsAvailable and moreRbspData look ahead without moving.
 */
package bitstream;

import com.google.android.exoplayer2.util.Assertions;

public final class BitReader {

    private byte[] buffer;
    private int limit;
    private int bytePos;
    private int bitPos;

    public BitReader(byte[] buffer, int offset, int limit) {
        reset(buffer, offset, limit);
    }

    private void checkPosition() {
        // Allows bytePos == limit only with bitPos 0, so a read that ends exactly at the end
        // passes but one that runs past it fails.
        Assertions.checkState(bytePos >= 0 && (bytePos < limit || (bytePos == limit && bitPos == 0)));
    }

    /**
     * Unsigned Exp-Golomb: counts 0 bits up to the first 1, then reads that many bits. Example:
     * 00111 gives 2 zeros and suffix 11 = 3, so the result is (1 << 2) - 1 + 3 = 6; a lone 1 gives
     * 0.
     */
    private int readUeV() {
        int leadingZeros = 0;
        while (!readBit()) {
            leadingZeros++;
        }
        return ((1 << leadingZeros) - 1)
                + (leadingZeros > 0 ? readBits(leadingZeros) : 0);
    }

    /**
     * Indexes 0 and 1 never match, because two preceding bytes are needed.
     */
    private boolean isEmulationPrevention(int index) {
        return (2 <= index && index < limit)
                && buffer[index] == (byte) 0x03
                && buffer[index - 2] == (byte) 0x00
                && buffer[index - 1] == (byte) 0x00;
    }

    public boolean hasBitsAvailable(int length) {
        boolean result = true;
        int byteOffset = bytePos;
        int bitOffset = bitPos;
        // Example: bytePos 4, bitPos 3 and length 10 give end byte 5, bit 5.
        int deltaByte = byteOffset + (length / 8);
        int deltaBit = bitOffset + (length - (length / 8 * 8));
        if (deltaBit > 7) {
            deltaByte++;
            deltaBit -= 8;
        }
        // Each escape byte inside the span pushes the end one byte further.
        for (int i = byteOffset + 1; i <= deltaByte && deltaByte < limit; i++) {
            if (isEmulationPrevention(i)) {
                deltaByte++;
                i += 2;
            }
        }
        // Ending exactly at limit on bit 0 still counts as available.
        if (deltaByte >= limit && (deltaByte != limit || deltaBit != 0)) {
            result = false;
        }
        return result;
    }

    /**
     * Finds the next 1 bit and then restores the position. Returns false if that 1 is the very
     * last bit before limit or no 1 exists. Otherwise checks that 1 + 2 * zeros bits remain, the
     * length of an Exp-Golomb code with that many leading zeros; for example, 001... needs 5 bits.
     */
    public boolean moreRbspData() {
        int savedBytePos = bytePos;
        int savedBitPos = bitPos;
        int count = 0;
        while (bytePos < limit && !readBit()) {
            count++;
        }
        boolean isLast = bytePos == limit;
        bytePos = savedBytePos;
        bitPos = savedBitPos;
        return !isLast && hasBitsAvailable(1 + 2 * count);
    }

    public boolean readBit() {
        boolean result = (buffer[bytePos] & (0x80 >> bitPos)) != 0;
        skipBit();
        return result;
    }

    /**
     * Example: with bitPos 5 and count 6, bitPos becomes 11 and the loop takes the current byte
     * shifted left 3, then moves on and ORs in the top 3 bits of the next byte. The mask keeps the
     * low 6 bits: the 3 unread bits of the first byte followed by 3 bits of the second.
     */
    public int readBits(int count) {
        bitPos += count;
        int result = 0;
        // Uses > 8 rather than >= 8, so a read ending exactly on a byte boundary still takes that
        // byte below; the bitPos == 8 branch then advances.
        while (bitPos > 8) {
            bitPos -= 8;
            result |= (0x00FF & buffer[bytePos]) << bitPos;
            bytePos += isEmulationPrevention(bytePos + 1) ? 2 : 1;
        }
        int bitCount = 8 - bitPos;
        result |= (0x00FF & buffer[bytePos]) >> bitCount;
        result = result & (-1 >>> (32 - count));
        if (bitPos == 8) {
            bitPos = 0;
            bytePos += isEmulationPrevention(bytePos + 1) ? 2 : 1;
        }
        checkPosition();
        return result;
    }

    public int readSeV() {
        int result = readUeV();
        // Maps 1, 2, 3, 4 to 1, -1, 2, -2, and 0 to 0.
        return ((result % 2) != 0 ? 1 : -1) * ((result + 1) / 2);
    }

    public int readUe() {
        return readUeV();
    }

    /**
     * Starts at the first bit of offset; limit is an exclusive byte index into the same array.
     */
    public void reset(byte[] buffer, int offset, int limit) {
        this.buffer = buffer;
        bytePos = offset;
        this.limit = limit;
        bitPos = 0;
        checkPosition();
    }

    public void skipBit() {
        if (++bitPos == 8) {
            bitPos = 0;
            bytePos++;
            if (isEmulationPrevention(bytePos)) {
                bytePos++;
            }
        }
        checkPosition();
    }

    /**
     * Moves by whole bytes, then by the leftover bits, then, like hasBitsAvailable, adds a byte
     * for each escape byte crossed.
     */
    public void skipBits(int count) {
        int oldBytePos = bytePos;
        bytePos += count / 8;
        bitPos += count - ((count / 8) * 8);
        if (bitPos > 7) {
            bytePos++;
            bitPos -= 8;
        }
        for (int i = oldBytePos + 1; i <= bytePos; i++) {
            if (isEmulationPrevention(i)) {
                bytePos++;
                i += 2;
            }
        }
        checkPosition();
    }
}
