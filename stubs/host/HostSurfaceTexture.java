// Stand-in for the device's SurfaceTexture (see Screen.java): the timestamp of the frame that the
// screen drew into its surface last.
package host;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceTexture;

@Implements(SurfaceTexture.class)
public class HostSurfaceTexture extends ShadowSurfaceTexture {
    volatile long timestampNs;

    @Implementation
    protected long nativeGetTimestamp() {
        return timestampNs;
    }
}
