// Stand-in for ExoPlayer's metadata classes (not served here): the members the AIT parser uses.
package com.google.android.exoplayer2.metadata;

import android.os.Parcelable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaMetadata;

import java.util.ArrayList;
import java.util.List;

/** A collection of metadata entries. */
public final class Metadata {
    private final List<Entry> entries;

    public Metadata(List<? extends Entry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    public int length() {
        return entries.size();
    }

    public Entry get(int index) {
        return entries.get(index);
    }

    /** A metadata entry. */
    public interface Entry extends Parcelable {
        /** The format of the metadata this entry wraps, or null. */
        default Format getWrappedMetadataFormat() {
            return null;
        }

        /** The bytes of the metadata this entry wraps, or null. */
        default byte[] getWrappedMetadataBytes() {
            return null;
        }

        /** Adds what this entry knows to a media metadata builder. */
        default void populateMediaMetadata(MediaMetadata.Builder builder) {
        }
    }
}
