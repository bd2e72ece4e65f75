/*
 * Checks the byte, buffer, MIME, timer, default-service, stream-copy, file-exception and logging
 * helpers against fixed inputs, under Robolectric, which supplies the application context, the
 * resources and the shadow log that the last two tests read.
 */
package app.talrobex

import android.content.Context
import app.io.OptionalFileException
import app.io.copyTo
import app.log.Log2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

/** The byte, time and service utilities, the stream copy, the file exceptions and the logger. */
@RunWith(RobolectricTestRunner::class)
class TalrobexUtilitiesTest {

    @Test
    fun bytesAndBuffers() {
        // 0xff as a byte is -1, so shifting it left by 8 gives -256 rather than 0xff00.
        assertEquals(-256, shiftByte(0xff.toByte(), 8))
        assertEquals(4, shiftBit(true, 2))
        assertEquals(0x0f, maskUnsigned(0xff.toByte(), 0x0f))
        // The flag picks the byte order: false reads 1,2,3,4 big-endian as 0x01020304, and true
        // reads it little-endian as 0x04030201.
        assertEquals(0x01020304, EndianCodec.readInt(byteArrayOf(1, 2, 3, 4), 0, false))
        assertEquals(0x04030201, EndianCodec.readInt(byteArrayOf(1, 2, 3, 4), 0, true))
        val written = ByteArray(4)
        EndianCodec.writeInt(written, 0, 0x0a0b0c0d, true)
        assertArrayEquals(byteArrayOf(0x0d, 0x0c, 0x0b, 0x0a), written)

        val buffer = ByteBuffer.wrap(byteArrayOf(0, 0, 1, 9, 0, 0, 1, 8, 7))
        // The prefix 0,0,1 occurs at offsets 0 and 4, so the split gives slices of 4 and 5 bytes.
        assertEquals(listOf(0, 4), buffer.indexOfAll(byteArrayOf(0, 0, 1)))
        assertEquals(listOf(4, 5), buffer.splitByPrefix(byteArrayOf(0, 0, 1)).map { it.remaining() })
        assertTrue(buffer.startsWith(byteArrayOf(0, 0, 1, 9)))
        val out = ByteBuffer.allocate(7)
        out.putByte(0x1ff)
        out.putShortAsByte(0x0102)
        out.putIntAsShort(0x10203)
        out.putLongAsShort(0x20304L)
        // Each put keeps only the low bytes, in the buffer's big-endian order: 0x1ff gives 0xff
        // (-1), 0x0102 gives 2, 0x10203 gives 2,3 and 0x20304 gives 3,4, so the seventh byte stays
        // 0.
        assertArrayEquals(byteArrayOf(-1, 2, 2, 3, 3, 4, 0), out.array())
        assertTrue("audio/aac".isAudio())
        assertFalse("audio/aac".isVideo())
        assertTrue(MicroTimer.nowMicros() <= MicroTimer.nowMicros())
    }

    @Test
    fun theDefaultServiceComesFromTheStrings() {
        val context: Context = RuntimeEnvironment.getApplication()
        val service = context.createDefaultService()
        assertEquals(18072.toShort(), service.id)
        assertEquals(context.getString(com.syvovio.chassistant.R.string.ts_service_default_name), service.name)
    }

    @Test
    fun copyFileMessagesAndLogging() {
        val out = ByteArrayOutputStream()
        // With a 4096-byte buffer the copy moves 4096, 4096 and then 1808 bytes, and returns their
        // total.
        assertEquals(10_000L, ByteArrayInputStream(ByteArray(10_000) { it.toByte() }).copyTo(out, 4096))
        assertEquals(10_000, out.size())
        assertEquals("a: x", OptionalFileException(File("a"), null, "x").message)
        assertEquals("a -> b", OptionalFileException(File("a"), File("b")).message)

        Log2.warn("Test", "hello")
        assertEquals("hello", ShadowLog.getLogsForTag("Test").last().msg)
    }
}
