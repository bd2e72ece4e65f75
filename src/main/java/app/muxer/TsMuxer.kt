/*
 * Frames come in through writeVideo and writeAudio, pes cuts each into TS packets, and send hands
 * them to output in groups as FramePackets. Both writers share the per-PID continuity counters and
 * the video frame count, so they are synchronized, which also keeps one frame's packets from
 * interleaving with another's. tables builds the PAT, PMT and SDT afresh from the service each
 * time; they go out before the first video frame and every fifteenth after, and before every audio
 * frame until video starts.
 */
package app.muxer

import android.media.MediaFormat
import app.packet.FramePacket
import app.service.ServiceInfo
import java.nio.ByteBuffer

/**
 * MPEG-TS (ISO 13818-1) for one service: each video or audio frame becomes a PES in 188-byte TS
 * packets, preceded now and then by the PAT, the PMT and the SDT that names the service and its
 * provider. The packets go out seven at a time (1316 bytes), the frame's first and last marked.
 */
class TsMuxer(
    private val service: ServiceInfo,
    videoMimeType: String,
    private val hasAudio: Boolean,
    private val output: (FramePacket) -> Unit
) {
    /**
     * The PMT's stream type for video: 0x24 for HEVC, 0x1b for any other MIME type.
     */
    private val videoStreamType = if (videoMimeType == MediaFormat.MIMETYPE_VIDEO_HEVC) 0x24 else 0x1b
    /**
     * The next 4-bit continuity counter of each PID; header reads it and stores it plus one,
     * wrapping from 15 to 0.
     */
    private val continuity = HashMap<Int, Int>()
    private var videoFrames = 0

    @Synchronized
    fun writeVideo(frame: ByteBuffer, timestampUs: Long) {
        val packets = ArrayList<ByteArray>()
        // Post-increment, so video frames 0, 15, 30 and so on carry the tables first.
        if (videoFrames++ % TABLE_INTERVAL == 0) {
            packets += tables()
        }
        packets += pes(VIDEO_PID, VIDEO_STREAM_ID, frame, timestampUs, withPcr = true)
        send(packets, timestampUs)
    }

    @Synchronized
    fun writeAudio(frame: ByteBuffer, timestampUs: Long) {
        val packets = ArrayList<ByteArray>()
        // Audio carries the tables only while no video frame has gone out; after that the video
        // writer repeats them.
        if (videoFrames == 0) {
            packets += tables()
        }
        packets += pes(AUDIO_PID, AUDIO_STREAM_ID, frame, timestampUs, withPcr = false)
        send(packets, timestampUs)
    }

    private fun send(packets: List<ByteArray>, timestampUs: Long) {
        // 20 packets make groups of 7, 7 and 6; the first group is marked first and the 6 last,
        // and a single group is both.
        val groups = packets.chunked(PACKETS_PER_MESSAGE)
        groups.forEachIndexed { i, group ->
            val buffer = ByteBuffer.allocate(group.size * PACKET_SIZE)
            group.forEach { buffer.put(it) }
            buffer.flip()
            output(FramePacket(buffer, timestampUs, i == 0, i == groups.size - 1))
        }
    }

    private fun tables(): List<ByteArray> {
        // One program: the service id as program number pointing at PMT_PID, with 0xe0 filling the
        // reserved bits above the 13-bit PID; the service id also fills the section's id field.
        val pat = section(0x00, service.id.toInt(), byteArrayOf(
            (service.id.toInt() shr 8).toByte(), service.id.toByte(),
            (0xe0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte()))
        val streams = ArrayList<Byte>()
        streams += stream(videoStreamType, VIDEO_PID)
        if (hasAudio) {
            streams += stream(AAC_ADTS, AUDIO_PID)
        }
        // The PCR travels on the video PID, program info length is 0, then one 5-byte entry per
        // stream, audio only when hasAudio.
        val pmt = section(0x02, service.id.toInt(), byteArrayOf(
            (0xe0 or (VIDEO_PID shr 8)).toByte(), VIDEO_PID.toByte(), 0xf0.toByte(), 0) + streams.toByteArray())
        // The descriptor counts bytes, not characters, and toByteArray encodes as UTF-8.
        val provider = service.providerName.toByteArray()
        val name = service.name.toByteArray()
        // Service descriptor: its length counts the type byte, the two string-length bytes and
        // both strings, so a 4-byte provider and 6-byte name give 13.
        val descriptor = byteArrayOf(0x48, (3 + provider.size + name.size).toByte(), service.type.value.toByte(),
            provider.size.toByte()) + provider + byteArrayOf(name.size.toByte()) + name
        val sdt = section(0x42, TRANSPORT_STREAM_ID, byteArrayOf(
            (NETWORK_ID shr 8).toByte(), NETWORK_ID.toByte(), 0xff.toByte(),
            (service.id.toInt() shr 8).toByte(), service.id.toByte(), 0xfc.toByte(),
            (0x80 or (descriptor.size shr 8)).toByte(), descriptor.size.toByte()) + descriptor)
        return listOf(psi(PAT_PID, pat), psi(PMT_PID, pmt), psi(SDT_PID, sdt))
    }

    private fun stream(type: Int, pid: Int): List<Byte> =
        listOf(type.toByte(), (0xe0 or (pid shr 8)).toByte(), pid.toByte(), 0xf0.toByte(), 0)

    /** A long-form section with its CRC: table id, the id field, version 0, one section. */
    private fun section(tableId: Int, idField: Int, body: ByteArray): ByteArray {
        // Section length counts the bytes after the length field: the 2-byte id field, the version
        // byte, the two section-number bytes, the body and the 4-byte CRC.
        val length = 5 + body.size + 4
        // The SDT sets one more flag bit in the length's high byte than the PAT and PMT.
        val syntax = if (tableId == 0x42) 0xf0 else 0xb0
        val head = byteArrayOf(tableId.toByte(), (syntax or (length shr 8)).toByte(), length.toByte(),
            (idField shr 8).toByte(), idField.toByte(), 0xc1.toByte(), 0, 0)
        val section = head + body
        // The CRC covers every byte from the table id to the end of the body and is appended
        // big-endian.
        val crc = crc32(section)
        return section + byteArrayOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
    }

    private fun psi(pid: Int, section: ByteArray): ByteArray {
        // Starts all 0xff so bytes after the section are stuffing; the section must fit in the 183
        // bytes after the pointer field, or copyInto throws.
        val packet = ByteArray(PACKET_SIZE) { 0xff.toByte() }
        header(packet, pid, true, adaptation = false)
        // Pointer field 0: the section starts right after it.
        packet[4] = 0
        section.copyInto(packet, 5)
        return packet
    }

    private fun pes(pid: Int, streamId: Int, frame: ByteBuffer, timestampUs: Long, withPcr: Boolean): List<ByteArray> {
        // Microseconds to 90 kHz ticks: 1,000,000 us gives 90,000, plus PTS_OFFSET makes 153,000.
        val pts = timestampUs * 9 / 100 + PTS_OFFSET
        // The PES length counts the 3 flag and header-length bytes and the 5 PTS bytes plus the
        // frame; above 0xffff it is written as 0, meaning unbounded.
        val payloadLength = 8 + frame.remaining()
        val header = byteArrayOf(0, 0, 1, streamId.toByte(),
            (if (payloadLength > 0xffff) 0 else payloadLength shr 8).toByte(),
            (if (payloadLength > 0xffff) 0 else payloadLength).toByte(),
            0x80.toByte(), 0x80.toByte(), 5,
            (0x21 or ((pts shr 29) and 0x0e).toInt()).toByte(), (pts shr 22).toByte(),
            (((pts shr 14) and 0xfe) or 1).toByte(), (pts shr 7).toByte(), (((pts shl 1) and 0xfe) or 1).toByte())
        val data = ByteBuffer.allocate(header.size + frame.remaining()).put(header).put(frame)
        data.flip()
        val packets = ArrayList<ByteArray>()
        var first = true
        while (data.hasRemaining()) {
            val pcr = first && withPcr
            // A video frame's first packet keeps 8 bytes for an adaptation field with the PCR,
            // leaving 176 bytes of payload instead of 184.
            val room = PACKET_SIZE - 4 - if (pcr) 8 else 0
            val chunk = minOf(room, data.remaining())
            // Room the payload leaves becomes adaptation field: a last chunk of 100 bytes leaves
            // 84, written as length 83, a flag byte and 82 bytes of 0xff stuffing; at exactly 1
            // only the length byte 0 is written.
            val adaptationLength = PACKET_SIZE - 4 - chunk
            val packet = ByteArray(PACKET_SIZE) { 0xff.toByte() }
            header(packet, pid, first, adaptationLength > 0)
            if (adaptationLength > 0) {
                packet[4] = (adaptationLength - 1).toByte()
                if (adaptationLength > 1) {
                    packet[5] = if (pcr) 0x10 else 0
                }
                if (pcr) {
                    // The PCR runs PCR_LEAD ticks behind the PTS; its 33-bit base spreads over
                    // bytes 6 to 10 with the reserved bits set and the 9-bit extension left 0.
                    val base = pts - PCR_LEAD
                    packet[6] = (base shr 25).toByte()
                    packet[7] = (base shr 17).toByte()
                    packet[8] = (base shr 9).toByte()
                    packet[9] = (base shr 1).toByte()
                    packet[10] = (((base and 1) shl 7) or 0x7e).toByte()
                    packet[11] = 0
                }
            }
            data.get(packet, 4 + adaptationLength, chunk)
            packets += packet
            first = false
        }
        return packets
    }

    private fun header(packet: ByteArray, pid: Int, unitStart: Boolean, adaptation: Boolean) {
        // The counter is read before it is bumped, so each PID's first packet carries 0.
        val counter = continuity.getOrDefault(pid, 0)
        continuity[pid] = (counter + 1) and 0x0f
        packet[0] = SYNC_BYTE
        // The unit start flag marks a section or a PES's first packet; 0x30 means adaptation field
        // and payload, 0x10 payload only.
        packet[1] = ((if (unitStart) 0x40 else 0) or (pid shr 8)).toByte()
        packet[2] = pid.toByte()
        packet[3] = ((if (adaptation) 0x30 else 0x10) or counter).toByte()
    }

    companion object {
        const val PACKET_SIZE = 188
        const val PACKETS_PER_MESSAGE = 7
        const val PAT_PID = 0x0000
        const val SDT_PID = 0x0011
        const val PMT_PID = 0x1000
        const val VIDEO_PID = 0x0100
        const val AUDIO_PID = 0x0101
        private const val SYNC_BYTE: Byte = 0x47
        private const val AAC_ADTS = 0x0f
        private const val VIDEO_STREAM_ID = 0xe0
        private const val AUDIO_STREAM_ID = 0xc0
        private const val TRANSPORT_STREAM_ID = 1
        private const val NETWORK_ID = 0xff01
        private const val TABLE_INTERVAL = 15
        /** 90 kHz ticks added to every PTS, and the PCR's lead on it. */
        private const val PTS_OFFSET = 63000L
        private const val PCR_LEAD = 9000L

        /** CRC-32/MPEG-2: polynomial 0x04c11db7, no reflection, no final xor. */
        fun crc32(data: ByteArray): Int {
            // The register starts at all ones; each byte goes into the top 8 bits and is shifted
            // out most significant bit first, a negative value meaning the top bit is set.
            var crc = -1
            for (b in data) {
                crc = crc xor ((b.toInt() and 0xff) shl 24)
                repeat(8) {
                    crc = if (crc < 0) (crc shl 1) xor 0x04c11db7 else crc shl 1
                }
            }
            return crc
        }
    }
}
