// Stand-in for ExoPlayer's utilities (see ../metadata/Metadata.java): bits read most significant
// first from a byte array.
package com.google.android.exoplayer2.util;

import java.nio.charset.Charset;

public final class ParsableBitArray {
    private final byte[] data;
    private final int limit;
    private int position;

    public ParsableBitArray(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    /** The position in bytes; it must be on a byte boundary. */
    public int getBytePosition() {
        if ((position & 7) != 0) {
            throw new IllegalStateException("not on a byte boundary");
        }
        return position >> 3;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void skipBits(int numBits) {
        position += numBits;
        check();
    }

    public void skipBytes(int numBytes) {
        getBytePosition();
        skipBits(numBytes * 8);
    }

    /** Up to 32 bits as an int. */
    public int readBits(int numBits) {
        int value = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = (data[position >> 3] >> (7 - (position & 7))) & 1;
            value = (value << 1) | bit;
            position++;
        }
        check();
        return value;
    }

    /** Bytes from a byte boundary, as text. */
    public String readBytesAsString(int length, Charset charset) {
        String text = new String(data, getBytePosition(), length, charset);
        skipBytes(length);
        return text;
    }

    private void check() {
        if (position < 0 || position > limit * 8) {
            throw new IllegalStateException("bit position " + position + " past " + limit + " bytes");
        }
    }
}
