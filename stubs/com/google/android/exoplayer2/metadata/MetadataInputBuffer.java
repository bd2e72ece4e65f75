// Stand-in for ExoPlayer's metadata classes (see Metadata.java): the data to decode.
package com.google.android.exoplayer2.metadata;

import java.nio.ByteBuffer;

public class MetadataInputBuffer {
    public ByteBuffer data;
}
