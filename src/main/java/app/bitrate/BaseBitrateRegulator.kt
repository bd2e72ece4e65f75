package app.bitrate

import app.config.BitrateRegulatorConfig

/**
 * ✅ Base Stream Bitrate Regulator.
 *
 * @param config User-specified configuration for Stream Bitrate Regulator.
 * @param videoBitrateChange A callback to set streaming target video bitrate.
 * @param onAudioBitrateChange A callback to set streaming target audio bitrate.
 */
abstract class BaseBitrateRegulator(
    protected val config: BitrateRegulatorConfig,
    protected val videoBitrateChange: (bitrate: Int) -> Unit,
    private val onAudioBitrateChange: (bitrate: Int) -> Unit)
