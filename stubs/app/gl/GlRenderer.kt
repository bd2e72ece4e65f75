// Stand-in for the app's GL layer (see EglSurface.kt): draws the camera-like external texture
// turned to the orientation; here it only keeps what it is set up with.
package app.gl

import android.util.Size

class GlRenderer(private val helper: GlHelper) {
    private var nextTexture = 1
    var orientation = 1
        private set
    var size = Size(0, 0)
        private set

    fun createTexture(): Int = nextTexture++

    fun configure(orientation: Int, size: Size) {
        this.orientation = orientation
        this.size = size
    }

    fun draw(textureId: Int, matrix: FloatArray) {
    }

    fun release(deleteTextures: Boolean) {
    }
}
