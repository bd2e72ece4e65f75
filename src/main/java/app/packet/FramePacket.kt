package app.packet

import java.nio.ByteBuffer

/** A part of a frame: whether it is the frame's first part, its last, or both. */
class FramePacket(
    buffer: ByteBuffer,
    timestamp: Long,
    private val first: Boolean,
    private val last: Boolean
) : Packet(buffer, timestamp) {
    fun isFirst(): Boolean = first

    fun isLast(): Boolean = last
}
