package srt.producer

import app.error.StreamException
import app.packet.Packet
import app.stream.StreamController
import java.net.SocketTimeoutException

/**
 * Producers are used to deliver data to client from a source or to remote through a transport.
 *
 */
interface Producer : StreamController<Int>  {
    /**
     * Callers must handle both a broken stream, raised as StreamException, and a send that timed
     * out.
     */
    @Throws(StreamException::class, SocketTimeoutException::class)
    fun sendPacket(packet: Packet)

    fun setInputBitrate(bitrateKbps: Int)
}
