// Stand-in for ExoPlayer's utilities (see ../metadata/Metadata.java).
package com.google.android.exoplayer2.util;

public final class Assertions {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
