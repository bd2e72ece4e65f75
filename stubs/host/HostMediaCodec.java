// Stand-in for the device's encoders (see Screen.java): Robolectric's codec shadow, with the
// input surface that surface-fed encoders take their frames from, the bitrate they are configured
// with or set to, and the video encoder's format.
package host;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    /**
     * The bitrate it is configured with: the screen's frames come out at that rate from then on. A
     * video encoder's format is kept as the screen's.
     */
    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
        MediaFormat format = getInputFormat();
        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
            Screen.bitrate(codec, format.getInteger(MediaFormat.KEY_BIT_RATE));
        }
        if ((flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0 && format.getString(MediaFormat.KEY_MIME, "").startsWith("video/")) {
            Screen.videoFormat = format;
        }
    }

    /** A new video bitrate: the screen's frames come out at that rate from then on. */
    @Implementation
    protected void setParameters(Bundle params) {
        if (params != null && params.containsKey(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE)) {
            Screen.bitrate(codec, params.getInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE));
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface();
        Screen.encoderInput(surface, codec);
        return surface;
    }
}
