// Stand-in for ExoPlayer's MediaMetadata (see metadata/Metadata.java); nothing reads it.
package com.google.android.exoplayer2;

public final class MediaMetadata {
    public static final class Builder {
    }
}
