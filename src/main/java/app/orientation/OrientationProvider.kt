package app.orientation

import android.content.Context
import android.content.res.Configuration
import android.util.Size
import kotlin.math.max
import kotlin.math.min

/** The screen's orientation as the cast sends it (1 portrait, 2 landscape), and sizes turned to it. */
class OrientationProvider(private val context: Context) {
    val orientation: Int
        get() = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1

    /** The size with its longer side across in landscape and down in portrait. */
    fun adjust(size: Size): Size {
        val long = max(size.width, size.height)
        val short = min(size.width, size.height)
        return if (orientation == 2) Size(long, short) else Size(short, long)
    }
}
