// Stand-in for ExoPlayer's metadata classes (see Metadata.java): a decoder of a whole buffer.
package com.google.android.exoplayer2.metadata;

import java.nio.ByteBuffer;

public abstract class SimpleMetadataDecoder {
    /** Decodes the buffer's data from its start; null when it holds no metadata. */
    public final Metadata decode(MetadataInputBuffer inputBuffer) {
        ByteBuffer buffer = inputBuffer.data;
        if (buffer.position() != 0 || !buffer.hasArray() || buffer.arrayOffset() != 0) {
            throw new IllegalArgumentException("the data must start at the start of its array");
        }
        return decode(inputBuffer, buffer);
    }

    protected abstract Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer);
}
