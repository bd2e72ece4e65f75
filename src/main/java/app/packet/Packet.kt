package app.packet

import java.nio.ByteBuffer

/** Bytes to send, with their timestamp in microseconds (0 for none). */
open class Packet(private val buffer: ByteBuffer, private val timestamp: Long) {
    fun buffer(): ByteBuffer = buffer

    fun timestamp(): Long = timestamp
}
