package app.config

import android.util.Range

/** The ranges that the bitrate regulator keeps the video and audio bitrates in, in bits per second. */
class BitrateRegulatorConfig(
    val videoBitrateRange: Range<Int>,
    val audioBitrateRange: Range<Int> = Range(128_000, 128_000)
)
