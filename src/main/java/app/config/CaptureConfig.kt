package app.config

import android.util.Range

/** The range that the video bitrate may move in while casting, in bits per second. */
class CaptureConfig(val videoBitrateRange: Range<Int>)
