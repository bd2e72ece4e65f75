package app.config

/** What an encoder is asked for: its MIME type and its bitrate in bits per second. */
open class EncoderConfig(var mimeType: String, var startBitrate: Int)
