package app.bitrate

import app.config.BitrateRegulatorConfig
import com.syvovio.mmp.srtdroid.models.Stats

/**
 * ✅ Stream Bitrate Regulator
 *
 * @param bitrateRegulatorConfig User-specified configuration for Stream Bitrate Regulator.
 * @param onVideoTargetBitrateChange A callback to set video target bitrate.
 * @param onAudioTargetBitrateChange A callback to set audio target bitrate.
 */
abstract class SbrRegulator(
    bitrateRegulatorConfig: BitrateRegulatorConfig,
    onVideoTargetBitrateChange: (bitrate: Int) -> Unit,
    onAudioTargetBitrateChange: (bitrate: Int) -> Unit
) : BaseBitrateRegulator(bitrateRegulatorConfig, onVideoTargetBitrateChange, onAudioTargetBitrateChange) {

    private val tag = "CastSource::SBR"

    /**
     * On Stats Update event.
     *
     * @param stats SRT connection's statistics.
     * @param videoUnsent Total bytes in queue of video codec.
     * @param audioUnsent Total bytes in queue of audio codec.
     */
    abstract fun onStatsUpdated(stats: Stats, videoUnsent: Int, audioUnsent: Int)
}
