/*
 * Contract for building a bitrate regulator from a configuration and the callbacks that receive
 * new video and audio target bitrates.
 */
package app.bitrate

import app.config.BitrateRegulatorConfig

interface RegulatorFactory {
    /**
     *  ✅ Create Stream Bitrate Regulator.
     */
    fun create(
        config: BitrateRegulatorConfig,
        onVideoTargetBitrateChange: (bitrate: Int) -> Unit,
        onAudioTargetBitrateChange: (bitrate: Int) -> Unit
    ): BaseBitrateRegulator
}
