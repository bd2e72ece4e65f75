// Stand-in for the device's encoders (see Screen.java): Robolectric's codec shadow, with the
// input surface that surface-fed encoders take their frames from, and the bitrate they are set to.
package host;

import android.media.MediaCodec;
import android.os.Bundle;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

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
