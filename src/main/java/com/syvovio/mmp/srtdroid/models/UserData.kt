/*
 * Builds and reads framed user-data messages in one growable byte buffer. Each frame is the 8-byte
 * marker "USERDATA", a 4-byte big-endian type code, then a payload that depends on the type. The
 * put methods append a frame at the shared cursor dataPointer and grow the buffer as needed. parse
 * rewinds to offset 0, checks the marker, reads the type and hands off to one per-type parser that
 * fills the matching public field. Reads and writes share the cursor and the high-water mark
 * dataLength, so parse saves and restores the cursor to let later puts keep appending.
 */
package com.syvovio.mmp.srtdroid.models

import java.security.InvalidParameterException

/**
 * 用户数据解析，已知类型如下：
 * 1. 音量, 包含左右声道(浮点型)
 * - utf8 : USERDATA + type(4byte) + left volume(4byte) + right volume(4byte)
 * ```
 *  type : 1
 * ```
 * 2. 静音，0:非静音，其他：静音
 * - utf8 : USERDATA + type(4byte) + mute(1byte)
 * ```
 *  type : 2
 * ```
 * 3. 播放控制，播放开始、暂停还是停止，1:start；2：pause；4：stop
 * - utf8 : USERDATA + type(4byte) + playback(4byte)
 * ```
 *  type : 4
 * ```
 * 4. 交互事件，由上层解析
 * - utf8 : USERDATA + type(4byte) + data length(4byte) + data
 * ```
 *  type : 8
 * ```
 * 5. 屏幕方向控制
 * - utf8 : USERDATA + type(4byte) + screen_orient(4byte)
 * ```
 *  type : 16
 * ```
 * 6. 用户自定义数据
 * - utf8 : USERDATA + type(4byte) + length(4byte) + data
 * ```
 *  type : 32
 * ```
 */
@Suppress("MemberVisibilityCanBePrivate")
class UserData{
    /**
     * Backing store; its size may exceed dataLength because each growth adds slack.
     */
    private var data: ByteArray = ByteArray(0) // expandable
    /**
     * High-water mark of bytes written; reads may not go past it, and it never shrinks.
     */
    private var dataLength: Int = 0
    /**
     * Single cursor used by both the put and the get helpers; each call advances it by the bytes
     * it handled.
     */
    private var dataPointer: Int = 0

    /**
     * Stays TYPE_UNKNOWN until parse reads a frame; afterwards it holds whatever code was read,
     * even one with no matching parser.
     */
    var type = TYPE_UNKNOWN
    var leftVolume = 0f
    var rightVolume = 0f
    var mute = false
    var playbackState = STATE_STOP
    var orientation = 1
    var userCustomBytes: ByteArray? = null
    var interactionEventsBytes: ByteArray? = null
    /**
     * Kotlin's toByteArray uses UTF-8, so these are exactly 8 bytes.
     */
    private val fixedSyncHeader = "USERDATA".toByteArray()

    companion object {
        const val TYPE_AUDIO_VOLUME = 1
        const val TYPE_AUDIO_MUTE = 2
        const val TYPE_PLAYBACK_CONTROL = 4
        const val TYPE_SCREEN_ORIENTATION = 16
        const val TYPE_USER_CUSTOM = 32
        const val TYPE_INTERACTION_EVENTS = 8
        const val TYPE_UNKNOWN = 64

        const val STATE_START = 1
        const val STATE_PAUSE = 2
        const val STATE_STOP = 4

        // Slack added on each growth, so a run of small appends does not reallocate every time.
        const val AUTOEXPAND_INCREMENT =64
    }

    /**
     * Ensures data can hold dataLength bytes and raises the high-water mark; e.g. on an empty
     * buffer, needing 8 bytes makes a 72-byte array.
     */
    private fun checkLength(dataLength: Int) : Int {
        if(dataLength > data.size)
            data = data.copyOf(dataLength + AUTOEXPAND_INCREMENT)
        if(this.dataLength < dataLength)
            this.dataLength = dataLength
        return dataLength
    }

    /**
     * A position equal to dataLength is allowed because it marks the end; anything beyond the
     * written bytes throws ArrayIndexOutOfBoundsException.
     */
    private fun checkPointer(pointer: Int) : Int{
        if(pointer < 0 || pointer > dataLength)
            throw ArrayIndexOutOfBoundsException()
        return pointer
    }

    private fun put(b: Byte) : Int{
        checkLength(dataPointer + 1)
        data[dataPointer++] = b
        return dataPointer
    }

    private fun put(bytes: ByteArray) : Int{
        checkLength(dataPointer + bytes.size)
        System.arraycopy(bytes,0,data, dataPointer, bytes.size)
        dataPointer += bytes.size
        return dataPointer
    }

    /**
     * Returns a new array of size bytes starting at the cursor. A negative size fails the require
     * with IllegalArgumentException, and a size that is too large throws from checkPointer before
     * the cursor moves.
     */
    private fun get(size: Int): ByteArray {
        require(size >= 0)
        val start = dataPointer
        dataPointer = checkPointer(size + dataPointer)
        return data.copyOfRange(start, dataPointer)
    }

    /**
     * Returns a signed Byte after checking that one written byte remains.
     */
    private fun get(): Byte {
        checkPointer(dataPointer + 1)
        return data[dataPointer++]
    }

    /**
     * Masks to 0..255 so a negative byte such as 0xF0 (-16) becomes 240 before shifting or
     * combining, keeping sign bits out of the assembled Int.
     */
    private fun Byte.toPositiveInt() = toInt() and 0xFF

    private infix fun Byte.shr(s: Int) = toPositiveInt().shr(s)
    private infix fun Byte.shl(s: Int) = toPositiveInt().shl(s)
    private infix fun Byte.and(i: Int) = toPositiveInt().and(i)
    private infix fun Byte.or(i: Int) = toPositiveInt().or(i)
    private infix fun Byte.xor(i: Int) = toPositiveInt().xor(i)

    /**
     * Sign-extends to Int before the unsigned shift; e.g. 0x1234 gives 0x12, and -1 gives
     * 0x00FFFFFF, which toShort truncates so its low byte is 0xFF.
     */
    fun ushr(s: Short, bitCount: Int) : Short = s.toInt().ushr(bitCount).toShort()

    /**
     * Big-endian, most significant byte first; putDouble writes through this via raw bits.
     */
    private fun putLong(lg: Long): Int{
        checkLength(dataPointer + 8)
        data[dataPointer++] = (lg ushr 56).toByte()
        data[dataPointer++] = (lg ushr 48).toByte()
        data[dataPointer++] = (lg ushr 40).toByte()
        data[dataPointer++] = (lg ushr 32).toByte()
        data[dataPointer++] = (lg ushr 24).toByte()
        data[dataPointer++] = (lg ushr 16).toByte()
        data[dataPointer++] = (lg ushr 8).toByte()
        data[dataPointer++] = lg.toByte()
        return dataPointer
    }

    /**
     * Big-endian: 1 becomes 00 00 00 01, and putFloat(0.5f) writes 3F 00 00 00.
     */
    private fun putInt(i: Int): Int {
        checkLength(dataPointer + 4)
        data[dataPointer++] = (i ushr 24).toByte()
        data[dataPointer++] = (i ushr 16).toByte()
        data[dataPointer++] = (i ushr 8).toByte()
        data[dataPointer++] = i.toByte()
        return dataPointer
    }

    private fun putShort(s: Short): Int {
        checkLength(dataPointer + 2)
        data[dataPointer++] = ushr(s, 8).toByte()
        data[dataPointer++] = s.toByte()
        return dataPointer
    }

    /**
     * Reverses putInt. Each byte is masked before shifting, and the top byte shifted by 24
     * restores the sign, so 80 00 00 00 yields Int.MIN_VALUE.
     */
    private fun getInt(): Int {
        checkPointer(dataPointer + 4)
        return (data[dataPointer++] shl 24) +
                (data[dataPointer++] and 0xFF shl 16) +
                (data[dataPointer++] and 0xFF shl  8) +
                (data[dataPointer++] and 0xFF)
    }

    private fun getShort(): Short {
        checkPointer(dataPointer + 2)
        return ((data[dataPointer++] shl 8) +
                (data[dataPointer++] and 0xFF)).toShort()
    }

    private fun putDouble(d: Double) = putLong(d.toRawBits())
    private fun putFloat(f: Float) = putInt(f.toRawBits())

    private fun getDouble(): Double = Double.fromBits(getLong())
    private fun getFloat(): Float = Float.fromBits(getInt())

    private fun setPointer(p: Int){
        dataPointer = checkPointer(p)
    }

    // Compares the first bytes.size bytes of data with bytes
    private fun startsWith(bytes: ByteArray): Boolean{
        // Reads the raw array without checking dataLength, so callers check dataLength first.
        if(data.size < bytes.size) return false
        for(i in 0 until bytes.size)
            if(data[i] != bytes[i]) return false
        return true
    }

    private fun getLong(): Long {
        checkPointer(dataPointer + 8)
        return (data[dataPointer++].toLong() shl 56) +
                (data[dataPointer++].toLong() and 0xFF shl 48) +
                (data[dataPointer++].toLong() and 0xFF shl 40) +
                (data[dataPointer++].toLong() and 0xFF shl 32) +
                (data[dataPointer++].toLong() and 0xFF shl 24) +
                (data[dataPointer++].toLong() and 0xFF shl 16) +
                (data[dataPointer++].toLong() and 0xFF shl  8) +
                (data[dataPointer++].toLong() and 0xFF)
    }

    /**
     * 此方法会修改 type，并在解析后恢复 dataPointer
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun parse(): UserData {
        // Fewer than 8 written bytes cannot hold the marker, so nothing is parsed and the fields
        // stay unchanged.
        if(dataLength < fixedSyncHeader.size) return this
        if(startsWith(fixedSyncHeader)){
            // Saved so the cursor ends where it was, letting later put calls keep appending after
            // a parse.
            val p = dataPointer
            setPointer(0)
            get(fixedSyncHeader.size)
            // If the frame is only the 8 marker bytes, or its type field is cut off, getInt throws
            // out of parse.
            type = getInt()
            // Codes not listed here, including TYPE_UNKNOWN, only leave type set and change no
            // other field.
            when(type){
                TYPE_AUDIO_VOLUME -> parseVolume()
                TYPE_AUDIO_MUTE -> parseMute()
                TYPE_PLAYBACK_CONTROL -> parsePlaybackState()
                TYPE_SCREEN_ORIENTATION -> parseScreenOrientation()
                TYPE_USER_CUSTOM -> parseUserCustom()
                TYPE_INTERACTION_EVENTS -> parseInteractionEvents()
            }
            // Reached only if parsing did not throw; a payload shorter than its fields makes
            // checkPointer throw ArrayIndexOutOfBoundsException out of parse.
            setPointer(p)
        }
        return this
    }

    /**
     * Repeats the marker and type reads from offset 0 even though parse already did them, so the
     * cursor it saves and restores is the position just after the type field.
     */
    private fun parseInteractionEvents(): UserData{
        if(dataLength < fixedSyncHeader.size) return this
        if(startsWith(fixedSyncHeader)){
            val p = dataPointer
            setPointer(0)
            @Suppress("UNUSED_VARIABLE")
            val header = get(fixedSyncHeader.size)
            type = getInt()
            if(type != TYPE_INTERACTION_EVENTS) return this
            // The 4-byte length is read first and then exactly that many bytes; a negative length
            // throws from get's require.
            interactionEventsBytes = get(getInt())
            setPointer(p)
        }
        return this
    }

    private fun parseUserCustom(): UserData {
        if(dataLength < fixedSyncHeader.size) return this
        if(startsWith(fixedSyncHeader)){
            val p = dataPointer
            setPointer(0)
            @Suppress("UNUSED_VARIABLE")
            val header = get(fixedSyncHeader.size)
            type = getInt()
            if(type != TYPE_USER_CUSTOM) return this
            userCustomBytes = get(getInt())
            setPointer(p)
        }
        return this
    }

    private fun parseScreenOrientation(): UserData {
        if(dataLength < fixedSyncHeader.size) return this
        if(startsWith(fixedSyncHeader)){
            val p = dataPointer
            setPointer(0)
            @Suppress("UNUSED_VARIABLE")
            val header = get(fixedSyncHeader.size)
            type = getInt()
            if(type != TYPE_SCREEN_ORIENTATION) return this
            orientation = getInt()
            setPointer(p)
        }
        return this
    }

    private fun parsePlaybackState(): UserData {
        if(dataLength < fixedSyncHeader.size) return this
        if(startsWith(fixedSyncHeader)){
            val p = dataPointer
            setPointer(0)
            @Suppress("UNUSED_VARIABLE")
            val header = get(fixedSyncHeader.size)
            type = getInt()
            if(type != TYPE_PLAYBACK_CONTROL) return this
            playbackState = getInt()
            setPointer(p)
        }
        return this
    }

    private fun parseMute(): UserData {
        if(dataLength < fixedSyncHeader.size) return this
        if(startsWith(fixedSyncHeader)){
            val p = dataPointer
            setPointer(0)
            @Suppress("UNUSED_VARIABLE")
            val header = get(fixedSyncHeader.size)
            type = getInt()
            if(type != TYPE_AUDIO_MUTE) return this
            // Byte is signed, so only 1..127 set mute, while 0 and 0x80..0xFF read as false;
            // putMute writes only 1 or 0.
            mute = get() > 0
            setPointer(p)
        }
        return this
    }

    /**
     * The payload is two 4-byte floats read in left, right order, matching putVolume.
     */
    private fun parseVolume(): UserData {
        if(dataLength < fixedSyncHeader.size) return this
        if(startsWith(fixedSyncHeader)){
            val p = dataPointer
            setPointer(0)
            @Suppress("UNUSED_VARIABLE")
            val header = get(fixedSyncHeader.size)
            type = getInt()
            if(type != TYPE_AUDIO_VOLUME) return this
            leftVolume = getFloat()
            rightVolume = getFloat()
            setPointer(p)
        }
        return this
    }

    /**
     * Appends at the cursor; e.g. putVolume(1, 0.5f, 1.0f) on an empty object writes 20 bytes:
     * marker, 00 00 00 01, 3F 00 00 00, 3F 80 00 00. Another put adds a second frame after it, but
     * parse reads only the first frame at offset 0.
     */
    fun putVolume(type: Int, leftVolume: Float, rightVolume: Float){
        // In every put method, type must equal the expected constant, or InvalidParameterException
        // is thrown before anything is written.
        if(type != TYPE_AUDIO_VOLUME)
            throw InvalidParameterException("type:$type mismatch TYPE_AUDIO_VOLUME")
        put(fixedSyncHeader)
        putInt(type)
        putFloat(leftVolume)
        putFloat(rightVolume)
    }

    fun putMute(type: Int, mute: Boolean){
        if(type != TYPE_AUDIO_MUTE)
            throw InvalidParameterException("type:$type mismatch TYPE_AUDIO_MUTE")
        put(fixedSyncHeader)
        putInt(type)
        // A mute frame is 13 bytes: marker, type, and this single byte.
        put((if(mute) 1 else 0).toByte())
    }

    fun putPlaybackState(type: Int, state: Int){
        if(type != TYPE_PLAYBACK_CONTROL)
            throw InvalidParameterException("type:$type mismatch TYPE_PLAYBACK_CONTROL")
        put(fixedSyncHeader)
        putInt(type)
        putInt(state)
    }

    fun putScreenOrientation(type: Int, orientation: Int){
        if(type != TYPE_SCREEN_ORIENTATION)
            throw InvalidParameterException("type:$type mismatch TYPE_SCREEN_ORIENTATION")
        put(fixedSyncHeader)
        putInt(type)
        putInt(orientation)
    }

    /**
     * The payload length is written as a 4-byte prefix before the bytes so parseUserCustom knows
     * how many to read; an empty array gives a length of 0 and a 16-byte frame.
     */
    fun putUserCustom(type: Int, bytes: ByteArray){
        if(type != TYPE_USER_CUSTOM)
            throw InvalidParameterException("type:$type mismatch TYPE_USER_CUSTOM")
        put(fixedSyncHeader)
        putInt(type)
        putInt(bytes.size)
        put(bytes)
    }

    fun putInteractionEvents(type: Int, bytes: ByteArray){
        if(type != TYPE_INTERACTION_EVENTS)
            throw InvalidParameterException("type:$type mismatch TYPE_INTERACTION_EVENTS")
        put(fixedSyncHeader)
        putInt(type)
        putInt(bytes.size)
        put(bytes)
    }
}
