/*
 * Assembles int and long values from raw bytes in either byte order; the decoder uses it to parse
 * stream packet headers.
 */
package screenvideo;

/**
 * 从byte数组中读取基本类型的工具类
 */
public final class ByteReader {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * 从一个byte数组里读取Int值
     * @param littleEndian 为true时按小端读取，否则按大端读取
     */
    public static int readInt(byte[] buffer, int start, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            final int index = littleEndian ? i : 3 - i;
            final int bitOffset = index << 3; // index * 8
            final int mask = 0xFF << bitOffset;
            // Masking after the shift drops the byte's sign extension, so byte 0x80 (-128) in the
            // lowest position yields 0x80, not 0xFFFFFF80. Big-endian bytes 00 00 01 02 give 258.
            final int b = buffer[start + i] << bitOffset & mask;
            value |= b;
        }
        return value;
    }

    /**
     * 从一个byte数组里读取Long值
     * @param littleEndian 为true时按小端读取，否则按大端读取
     */
    public static long readLong(byte[] buffer, int start, boolean littleEndian) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            final int index = littleEndian ? i : 7 - i;
            final int bitOffset = index << 3; // index * 8
            final long mask = 0xFFL << bitOffset;
            // The byte is widened to long before shifting, because shifts of up to 56 bits would
            // wrap on an int.
            final long b = (long) buffer[start + i] << bitOffset & mask;
            value |= b;
        }
        return value;
    }

}
