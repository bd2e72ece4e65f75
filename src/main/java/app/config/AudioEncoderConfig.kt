package app.config

import android.media.AudioFormat

/** The audio capture's and encoder's settings. */
class AudioEncoderConfig(
    encoderName: String,
    bitrate: Int,
    val sampleRate: Int,
    val channelConfig: Int,
    val byteFormat: Int,
    val enableEchoCanceler: Boolean,
    val enableNoiseSuppressor: Boolean
) : EncoderConfig(encoderName, bitrate) {
    companion object {
        /** The AudioRecord channel mask of a channel count: 1 mono, 2 stereo. */
        fun toChannelConfig(numberOfChannels: Int): Int = when (numberOfChannels) {
            1 -> AudioFormat.CHANNEL_IN_MONO
            2 -> AudioFormat.CHANNEL_IN_STEREO
            else -> throw IllegalArgumentException("$numberOfChannels channels are not supported")
        }

        /** The channel count of an AudioRecord channel mask, as ADTS gives it. */
        fun toAdtsChannelConfig(channelConfig: Int): Int = when (channelConfig) {
            AudioFormat.CHANNEL_IN_MONO -> 1
            AudioFormat.CHANNEL_IN_STEREO -> 2
            else -> throw IllegalArgumentException("channel mask $channelConfig is not supported")
        }
    }
}
