// Stand-in for the app's GL layer (a renderer, not rebuilt here): an EGL window surface over an
// Android Surface. Nothing is drawn; swapBuffers hands the frame to the host's screen stand-in,
// which passes it on to whatever consumes the surface (host/Screen.java).
package app.gl

import android.view.Surface
import host.Screen

class EglSurface(private val surface: Surface) {
    val width: Int = Screen.WIDTH
    val height: Int = Screen.HEIGHT
    private var presentationTimeNs = 0L

    fun makeCurrent() {
    }

    fun unmakeCurrent() {
    }

    fun setPresentationTime(timeNs: Long) {
        presentationTimeNs = timeNs
    }

    fun swapBuffers() {
        Screen.frameTo(surface, presentationTimeNs / 1000)
    }

    fun destroy() {
    }
}
