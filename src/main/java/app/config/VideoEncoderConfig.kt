package app.config

import android.util.Size

/** The video encoder's settings; the encoder may lower size and frame rate to what it supports. */
class VideoEncoderConfig(
    encoderName: String,
    bitrate: Int,
    var size: Size,
    frameRate: Int = 30,
    enableControlFrameRate: Boolean = false
) : EncoderConfig(encoderName, bitrate) {
    var fps: Int = frameRate

    /** Whether frames go through the frame-rate controller. */
    val controlFrameRate: Boolean = enableControlFrameRate
}
