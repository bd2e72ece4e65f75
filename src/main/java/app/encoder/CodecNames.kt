package app.encoder

import android.media.MediaCodecInfo
import android.media.MediaCodecList

/** The device's encoders, by what they can do. */
object CodecNames {
    /** The video capabilities of the first encoder of this MIME type. */
    fun capabilitiesFor(mimeType: String): MediaCodecInfo.VideoCapabilities {
        val info = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .first { it.isEncoder && mimeType in it.supportedTypes }
        return info.getCapabilitiesForType(mimeType).videoCapabilities
    }

    enum class Table(private val kind: Int) {
        DEFAULT(MediaCodecList.REGULAR_CODECS);

        /** The whole frame rates that some encoder of this MIME type supports. */
        fun supportedRates(mimeType: String): Set<Int> {
            val rates = sortedSetOf<Int>()
            for (info in MediaCodecList(kind).codecInfos) {
                if (!info.isEncoder || mimeType !in info.supportedTypes) continue
                val range = info.getCapabilitiesForType(mimeType).videoCapabilities?.supportedFrameRates ?: continue
                rates.addAll(range.lower..range.upper)
            }
            return rates
        }
    }
}
