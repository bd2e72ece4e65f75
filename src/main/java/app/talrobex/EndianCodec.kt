/*
 * Reads and writes 4- and 2-byte integers at an offset in a byte array, in either byte order;
 * TouchProtocol uses big-endian.
 */
package app.talrobex

object EndianCodec {

    fun readInt(bytes: ByteArray, start: Int, littleEndian: Boolean): Int {
        var res = 0
        for (i in 0..3) {
            val offset = if (littleEndian) { i shl 3 } else { (3 - i) shl 3 }
            val mask = 0xff shl offset
            // The mask drops the byte's sign-extended bits; big-endian 00 00 03 01 gives 0x0301.
            res = res or ((bytes[i + start].toInt() shl offset) and mask)
        }
        return res
    }

    fun readShort(bytes: ByteArray, start: Int, littleEndian: Boolean): Short {
        var res: Short = 0
        for (i in 0 until 2) {
            val offset = if (littleEndian) { i } else { 1 - i }
            res = (res.toInt() or (maskUnsigned(bytes[i + start], 0xff) shl (offset shl 3))).toShort()
        }
        return res
    }

    fun writeInt(bytes: ByteArray, start: Int, value: Int, littleEndian: Boolean) {
        for (i in 0 until 4) {
            val offset = if (littleEndian) { i } else { 3 - i }
            // Inverse of readInt: 0x0301 big-endian writes 00 00 03 01.
            bytes[i + start] = (value shr (offset shl 3) and 0xff).toByte()
        }
    }
}
