// Stand-in for a projection of the screen (see Screen.java): its virtual display is the screen
// capture, drawing into the surface it is given until the display or the projection is released.
package host;

import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private final boolean[] running = {false};

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        running[0] = true;
        Screen.capture(surface, running);
        VirtualDisplay display = Shadow.newInstanceOf(VirtualDisplay.class);
        ((ShadowVirtualDisplay) Shadow.extract(display)).running = running;
        return display;
    }

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
    }

    @Implementation
    protected void stop() {
        running[0] = false;
    }
}
