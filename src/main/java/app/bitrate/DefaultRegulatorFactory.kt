/*
 * Builds a DefaultBitrateRegulator by passing the configuration and both bitrate callbacks through
 * unchanged, so each create call yields a new regulator.
 */
package app.bitrate

import app.config.BitrateRegulatorConfig

class DefaultRegulatorFactory : RegulatorFactory {
    private val tag = "CastSource::DefaultSBRF"

    override fun create(
        config: BitrateRegulatorConfig,
        onVideoTargetBitrateChange: (bitrate: Int) -> Unit,
        onAudioTargetBitrateChange: (bitrate: Int) -> Unit): DefaultBitrateRegulator {
        return DefaultBitrateRegulator(config, onVideoTargetBitrateChange, onAudioTargetBitrateChange)
    }
}
