package app.io

import java.io.InputStream
import java.io.OutputStream

/**
 * Copies this stream to the given [out] stream. Returns the number of bytes copied.
 *
 * NOTE: this method doesn't flush or close the output stream.
 *
 * @param bufferSize Size of the buffer used during the operation.
 * @return Size of copied data
 */
fun InputStream.copyTo(out: OutputStream, bufferSize: Int): Long {
    var bytesCopied: Long = 0
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    // read returns -1 at end of stream. With 10,000 bytes and a 4,096 buffer, the reads are 4096,
    // 4096 and 1808.
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}
