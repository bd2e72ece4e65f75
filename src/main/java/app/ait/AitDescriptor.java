/*
 * Holds one application taken from an application information table as an ExoPlayer metadata
 * entry: its control code and the full URL built from two URL parts. It travels through a Parcel
 * as the URL string followed by the int. The other Metadata.Entry methods pass straight to the
 * interface defaults.
 */
package app.ait;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.util.Assertions;

/**
 * An Application Information Table (AIT) descriptor.
 */
public final class AitDescriptor implements Metadata.Entry {

    /**
     * Application_control_code
     */
    public final int controlCode;
    /**
     * The URL for the application
     */
    public final String url;

    /**
     * @param controlcode application control code
     * @param url the URL for the application.
     */
    public AitDescriptor(int controlcode, String url) {
        this.controlCode = controlcode;
        this.url = url;
    }

    // Parcelable implementation.

    public static final Parcelable.Creator<AitDescriptor> CREATOR =
            new Parcelable.Creator<AitDescriptor>() {
                @Override
                public AitDescriptor createFromParcel(Parcel in) {
                    // Fields are read in the same order writeToParcel writes them, string first
                    // and then int. A null url therefore cannot be read back, because checkNotNull
                    // throws on it.
                    String baseUrl = Assertions.checkNotNull(in.readString());
                    int controlCode = in.readInt();
                    return new AitDescriptor(controlCode, baseUrl);
                }

                @Override
                public AitDescriptor[] newArray(int size) {
                    return new AitDescriptor[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the read order in CREATOR. Changing one without the other makes
        // unparcelling misread both fields.
        dest.writeString(url);
        dest.writeInt(controlCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] getWrappedMetadataBytes() {
        // The three overrides below only call the Metadata.Entry defaults, so the entry adds no
        // wrapped format, bytes or media metadata.
        return Metadata.Entry.super.getWrappedMetadataBytes();
    }

    @Override
    public void populateMediaMetadata(MediaMetadata.Builder builder) {
        Metadata.Entry.super.populateMediaMetadata(builder);
    }

    @Override
    public Format getWrappedMetadataFormat() {
        return Metadata.Entry.super.getWrappedMetadataFormat();
    }

    @Override
    public String toString() {
        // For example, control code 1 with url "x/a.html" prints
        // "Ait(controlCode=1,url=x/a.html)".
        return "Ait(" + "controlCode=" + controlCode + ",url=" + url + ")";
    }

}
