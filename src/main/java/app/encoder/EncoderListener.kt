package app.encoder

import java.nio.ByteBuffer

/** Hears what an encoder puts out: each encoded frame with its time in microseconds. */
interface EncoderListener {
    fun onOutputFrame(frame: ByteBuffer, timestampUs: Long, isKeyFrame: Boolean)
}
