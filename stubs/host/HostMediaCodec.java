// Stand-in for the device's encoders (see Screen.java): Robolectric's codec shadow, with the
// input surface that surface-fed encoders take their frames from.
package host;

import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface();
        Screen.encoderInput(surface, codec);
        return surface;
    }
}
