package app.display

import android.content.res.Resources
import android.graphics.Point

/**
 * What the receiver needs to know of the cast before it starts: the stream's name and its video
 * and audio formats. It travels as the SRT stream id, in SRT's access control form.
 */
class DisplayInfo private constructor(
    val streamId: String,
    val videoEncoder: String,
    val width: Int,
    val height: Int,
    val audioEncoder: String,
    val audioProfile: Int,
    val channels: Int,
    val sampleRate: Int
) {
    override fun toString(): String =
        "#!::r=$streamId,m=publish,video=$videoEncoder,size=${width}x$height," +
            "audio=$audioEncoder,profile=$audioProfile,channels=$channels,rate=$sampleRate"

    companion object {
        fun create(
            streamId: String,
            videoEncoder: String,
            width: Int,
            height: Int,
            audioEncoder: String,
            audioProfile: Int,
            channels: Int,
            sampleRate: Int
        ) = DisplayInfo(streamId, videoEncoder, width, height, audioEncoder, audioProfile, channels, sampleRate)

        /** The device's screen in pixels, as it is held now. */
        fun displaySize(): Point? {
            val metrics = Resources.getSystem().displayMetrics
            return Point(metrics.widthPixels, metrics.heightPixels)
        }
    }
}
