package app.bitrate

import app.config.BitrateRegulatorConfig
import app.log.Log2
import com.syvovio.mmp.srtdroid.models.Stats

/**
 * Moves the video bitrate with the link: down by a fifth while the round trip is long or packets
 * are lost, up by a tenth while it is short, always inside the configured range. It starts at the
 * range's middle.
 */
class DefaultBitrateRegulator(
    bitrateRegulatorConfig: BitrateRegulatorConfig,
    onVideoTargetBitrateChange: (bitrate: Int) -> Unit,
    onAudioTargetBitrateChange: (bitrate: Int) -> Unit
) : SbrRegulator(bitrateRegulatorConfig, onVideoTargetBitrateChange, onAudioTargetBitrateChange) {
    private val tag = "CastSource::DefaultSBR"
    private val range = config.videoBitrateRange
    var videoBitrate: Int = (range.lower + range.upper) / 2
        private set

    override fun onStatsUpdated(stats: Stats, videoUnsent: Int, audioUnsent: Int) {
        val target = when {
            stats.msRTT > CONGESTED_RTT_MS || stats.pktSndLoss > 0 -> range.clamp(videoBitrate * 4 / 5)
            stats.msRTT < CLEAR_RTT_MS -> range.clamp(videoBitrate + videoBitrate / 10)
            else -> videoBitrate
        }
        if (target != videoBitrate) {
            Log2.debug(tag, "rtt ${stats.msRTT} ms: video bitrate $videoBitrate -> $target")
            videoBitrate = target
            videoBitrateChange(target)
        }
    }

    companion object {
        const val CONGESTED_RTT_MS = 300.0
        const val CLEAR_RTT_MS = 100.0
    }
}
