// Stand-in for libsrt's socket (see ../Srt.kt): a caller socket over UDP. Each datagram starts
// with its kind: 1 handshake (stream id and passphrase, each a 2-byte length and UTF-8), 2 accept,
// 3 reject, 4 data (boundary byte, 8-byte source time, payload), 5 user data (its bytes), 6 keep
// alive and 7 its echo (8-byte send time), 8 shutdown. The peer is lost after 1.5 s of silence.
package com.syvovio.mmp.srtdroid.models

import com.syvovio.mmp.srtdroid.enums.ErrorType
import com.syvovio.mmp.srtdroid.enums.SockOpt
import com.syvovio.mmp.srtdroid.listeners.SocketListener
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.EnumMap

class Socket {
    private val options = EnumMap<SockOpt, Any>(SockOpt::class.java)
    private var listener: SocketListener? = null
    private var observeUserData = false
    private var udp: DatagramSocket? = null
    private var peer: InetSocketAddress? = null
    @Volatile private var connected = false
    @Volatile private var lastHeard = 0L
    @Volatile private var rttMs = 0.0

    /**
     * Only the stream id and passphrase are read back, by connect; every other option is stored
     * with no effect in this stub, unlike libsrt, which applies each flag to the socket.
     */
    fun setSockFlag(opt: SockOpt, value: Any) {
        options[opt] = value
    }

    fun setListener(listener: SocketListener) {
        this.listener = listener
    }

    fun observeUserData() {
        observeUserData = true
    }

    fun connect(host: String, port: Int) {
        val address = InetSocketAddress(host, port)
        val socket = DatagramSocket()
        socket.soTimeout = 250
        val handshake = ByteBuffer.allocate(1500)
        handshake.put(HANDSHAKE)
        for (text in listOf(options[SockOpt.STREAMID], options[SockOpt.PASSPHRASE])) {
            val bytes = (text?.toString() ?: "").toByteArray()
            handshake.putShort(bytes.size.toShort()).put(bytes)
        }
        val reply = DatagramPacket(ByteArray(16), 16)
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            socket.send(DatagramPacket(handshake.array(), handshake.position(), address))
            try {
                socket.receive(reply)
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: java.io.IOException) {
                // nothing listens there yet: the port is unreachable
                Thread.sleep(250)
                continue
            }
            if (reply.data[0] == REJECT) {
                socket.close()
                throw ConnectException("Connection setup failure: connection rejected")
            }
            if (reply.data[0] == ACCEPT) {
                udp = socket
                peer = address
                lastHeard = System.currentTimeMillis()
                connected = true
                Thread({ receive(socket) }, "srt-receive").start()
                Thread({ keepAlive(socket) }, "srt-keepalive").start()
                return
            }
        }
        socket.close()
        throw ConnectException("Connection setup failure: connection timed out")
    }

    fun isConnected(): Boolean = connected

    /**
     * Each payload goes out once as one datagram, with no acknowledgement or resending in this
     * stub, unlike SRT, which retransmits lost packets within its latency window.
     */
    fun send(buffer: ByteBuffer, msgCtrl: MsgCtrl): Int {
        val payload = buffer.duplicate()
        val datagram = ByteBuffer.allocate(10 + payload.remaining())
        datagram.put(DATA).put(msgCtrl.boundary.ordinal.toByte()).putLong(msgCtrl.srcTime).put(payload)
        transmit(datagram.array())
        return datagram.capacity() - 10
    }

    fun sendUserData(userData: UserData) {
        val data = DATA_FIELD.get(userData) as ByteArray
        transmit(byteArrayOf(USER_DATA) + data.copyOf(DATA_LENGTH_FIELD.getInt(userData)))
    }

    /**
     * Only the round-trip time is filled, from the last keep-alive echo, and clear and
     * instantaneous are ignored in this stub, unlike libsrt's bistats, which reports the link's
     * counters and resets them when clear is set.
     */
    fun bistats(clear: Boolean, instantaneous: Boolean): Stats = Stats(msRTT = rttMs)

    fun close() {
        val socket = udp ?: return
        if (connected) {
            try {
                transmit(byteArrayOf(SHUTDOWN))
            } catch (e: SocketException) {
                // already gone
            }
        }
        connected = false
        udp = null
        socket.close()
    }

    private fun transmit(bytes: ByteArray) {
        val socket = udp
        if (!connected || socket == null) {
            throw SocketException("Connection was broken")
        }
        socket.send(DatagramPacket(bytes, bytes.size, peer))
    }

    private fun receive(socket: DatagramSocket) {
        val packet = DatagramPacket(ByteArray(65536), 65536)
        while (!socket.isClosed) {
            try {
                socket.receive(packet)
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: java.io.IOException) {
                continue
            }
            lastHeard = System.currentTimeMillis()
            val bytes = ByteBuffer.wrap(packet.data, 0, packet.length)
            when (bytes.get()) {
                KEEP_ALIVE -> transmitQuietly(byteArrayOf(ECHO) + packet.data.copyOfRange(1, 9))
                ECHO -> rttMs = (System.currentTimeMillis() - bytes.getLong()).toDouble()
                USER_DATA -> if (observeUserData) {
                    val userData = UserData()
                    val data = packet.data.copyOfRange(1, packet.length)
                    DATA_FIELD.set(userData, data)
                    DATA_LENGTH_FIELD.setInt(userData, data.size)
                    listener?.onUserData(this, userData.parse())
                }
                SHUTDOWN -> lost()
            }
        }
    }

    private fun keepAlive(socket: DatagramSocket) {
        while (connected && !socket.isClosed) {
            transmitQuietly(ByteBuffer.allocate(9).put(KEEP_ALIVE).putLong(System.currentTimeMillis()).array())
            if (System.currentTimeMillis() - lastHeard > 1500) {
                lost()
                return
            }
            Thread.sleep(200)
        }
    }

    private fun transmitQuietly(bytes: ByteArray) {
        try {
            transmit(bytes)
        } catch (e: java.io.IOException) {
            // the keep alive finds out
        }
    }

    @Synchronized
    private fun lost() {
        if (connected) {
            connected = false
            listener?.onConnectionLost(this, ErrorType.ECONNLOST, peer!!, -1)
        }
    }

    companion object {
        const val HANDSHAKE: Byte = 1
        const val ACCEPT: Byte = 2
        const val REJECT: Byte = 3
        const val DATA: Byte = 4
        const val USER_DATA: Byte = 5
        const val KEEP_ALIVE: Byte = 6
        const val ECHO: Byte = 7
        const val SHUTDOWN: Byte = 8
        /** UserData's bytes, which the native library reads and writes directly. */
        private val DATA_FIELD = UserData::class.java.getDeclaredField("data").apply { isAccessible = true }
        private val DATA_LENGTH_FIELD = UserData::class.java.getDeclaredField("dataLength").apply { isAccessible = true }
    }
}
