/*
 * Writes the ADTS header that goes before an AAC frame, packing the profile, sample-rate index,
 * channel configuration and total frame length into bit fields. The header is a value object:
 * equality and hashing cover its four constructor fields. create builds one from an encoder config
 * and always marks CRC protection as absent.
 */
package audio.adts

import app.config.AudioEncoderConfig
import app.talrobex.toBit
import app.talrobex.putByte
import app.talrobex.putIntAsShort
import audio.aac.ChannelConfiguration
import audio.aac.SampleRateIndex
import java.nio.ByteBuffer

class AdtsHeader(private val protectionAbsent: Boolean,
                 private val sampleRate: Int,
                 private val channelCount: Int,
                 private val payloadLength: Int) {

    fun write(buffer: ByteBuffer) {
        //ADTS 头部
        //前12个 bit 为同步定界符，用于判断ADTS帧是否开始，必须是0xFFF。
        //1 bit MPEG 标识符
        //2 bit Layer，00
        //1 bit protectionAbsent 误码校验
        buffer.putIntAsShort(0xFFF0 or toBit(protectionAbsent))

        // After the sync word, the fields are built most significant first, by shifting left by
        // each field's width and OR-ing in its value. The widths 2+4+1+3+2+1+1+13+5 add up to 32
        // bits, which fill one int.
        var extendAdtsHeaderBitField = 0
        // The field holds the profile minus one, so profile 2 is written as 1.
        val profile = 2 //AAC 包类型
        extendAdtsHeaderBitField = extendAdtsHeaderBitField or (profile - 1)

        val samplingFreqIndex = SampleRateIndex.from(sampleRate).value
        extendAdtsHeaderBitField = extendAdtsHeaderBitField shl 4
        extendAdtsHeaderBitField = extendAdtsHeaderBitField or samplingFreqIndex

        extendAdtsHeaderBitField = extendAdtsHeaderBitField shl 1
        extendAdtsHeaderBitField = extendAdtsHeaderBitField or 0//private bit

        val channelConfigBitField = ChannelConfiguration.from(channelCount).value
        extendAdtsHeaderBitField = extendAdtsHeaderBitField shl 3
        extendAdtsHeaderBitField = extendAdtsHeaderBitField or channelConfigBitField

        extendAdtsHeaderBitField = extendAdtsHeaderBitField shl 2
        extendAdtsHeaderBitField = extendAdtsHeaderBitField or 0 //original/home

        extendAdtsHeaderBitField = extendAdtsHeaderBitField shl 1
        extendAdtsHeaderBitField = extendAdtsHeaderBitField or 0 //copyright id bit

        extendAdtsHeaderBitField = extendAdtsHeaderBitField shl 1
        extendAdtsHeaderBitField = extendAdtsHeaderBitField or 0 //copyright id start

        // frame length, including the header
        extendAdtsHeaderBitField = extendAdtsHeaderBitField shl 13
        // For example, a 200-byte payload without protection gives a frame length of 207. The sum
        // must fit in 13 bits, at most 8191, or it spills into the fields shifted in before it.
        extendAdtsHeaderBitField = extendAdtsHeaderBitField or (payloadLength + if(protectionAbsent) 7 else 9)

        //adts_buffer_fullness, high 5 bits
        extendAdtsHeaderBitField = extendAdtsHeaderBitField shl 5
        extendAdtsHeaderBitField = extendAdtsHeaderBitField or 0x1F

        buffer.putInt(extendAdtsHeaderBitField)

        // remaining 6 bits of adts_buffer_fullness, number_of_raw_data_blocks_in_frame = 0
        buffer.putByte(252)
    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is AdtsHeader) return false
        if(protectionAbsent != other.protectionAbsent) return false
        if(sampleRate != other.sampleRate) return false
        if(channelCount != other.channelCount) return false
        if(payloadLength != other.payloadLength) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash combines the same four fields that equals compares, so equal headers hash
        // alike.
        var hash = if (protectionAbsent) 1 else 0
        hash = 31 * hash + sampleRate
        hash = 31 * hash + channelCount
        hash = 31 * hash + payloadLength
        return hash
    }

    override fun toString(): String {
        return "ADTS(protectionAbsent=$protectionAbsent, sampleRate=$sampleRate, channelCount=$channelCount, payloadLength=$payloadLength)"
    }

    companion object {

        fun create(config: AudioEncoderConfig, payloadLength: Int): AdtsHeader {
            // Protection is always absent here, so the frame length counts 7 header bytes; the
            // channel count is derived from the config's channel config by toAdtsChannelConfig.
            return AdtsHeader(true, config.sampleRate, AudioEncoderConfig.toAdtsChannelConfig(config.channelConfig), payloadLength)
        }

    }
}
