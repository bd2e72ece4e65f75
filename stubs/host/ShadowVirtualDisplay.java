// Stand-in for the screen capture's virtual display (see Screen.java): releasing it stops the
// capture.
package host;

import android.hardware.display.VirtualDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VirtualDisplay.class)
public class ShadowVirtualDisplay {
    boolean[] running = {false};

    @Implementation
    protected void release() {
        running[0] = false;
    }
}
