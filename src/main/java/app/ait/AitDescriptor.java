package app.ait;

import android.os.Parcel;
import android.os.Parcelable;

import o2.a2_2;
import o2.n1_2;

import m4.a_2;

/**
 * An Application Information Table (AIT) descriptor.
 */
public final class AitDescriptor implements g3.a_2.b_2 {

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
        // No validation: any control code and a null URL are accepted.
        this.controlCode = controlcode;
        this.url = url;
    }

    // Parcelable implementation.

    public static final Parcelable.Creator<AitDescriptor> CREATOR =
            new Parcelable.Creator<AitDescriptor>() {
                @Override
                public AitDescriptor createFromParcel(Parcel in) {
                    // Fields are read in the same order writeToParcel writes them: URL first, then
                    // control code. Both methods must change together.
                    String baseUrl = a_2.e(in.readString());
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
        // Order here must match createFromParcel.
        dest.writeString(url);
        dest.writeInt(controlCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] I() {
        return g3.b_2.a(this);
    }

    @Override
    public void J(a2_2.b_2 builder) {
        g3.b_2.c(this, builder);
    }

    @Override
    public n1_2 t() {
        return g3.b_2.b(this);
    }

    @Override
    public String toString() {
        return "Ait(" + "controlCode=" + controlCode + ",url=" + url + ")";
    }

}
