// Stand-in for ExoPlayer's Format (see metadata/Metadata.java): a media format; nothing reads it.
package com.google.android.exoplayer2;

public final class Format {
}
