/*
 * Extension helpers for ByteBuffers; searches use absolute indices up to limit and ignore
 * position.
 */
package app.talrobex

import java.nio.ByteBuffer

/**
 * 将ByteBuffer转换成ByteArray
 */
fun ByteBuffer.toByteArray(): ByteArray {
    // A heap buffer returns its entire backing array, shared; others copy remaining bytes,
    // advancing position.
    return if (hasArray() && !isDirect) {
        array()
    } else {
        ByteArray(remaining()).also { get(it) }
    }
}

/**
 * 返回ByteBuffer中某个前缀所有起始位置
 * 计算复杂度O(m*n)
 */
fun ByteBuffer.indexOfAll(prefix: ByteArray): List<Int> {
    if (prefix.isEmpty()) return emptyList()
    val list: MutableList<Int> = mutableListOf()
    // Overlapping matches count: AAA with prefix AA gives [0, 1].
    for (i in 0..(limit() - prefix.size)) {
        var cur = i
        var ok = true
        for (j in prefix.indices) {
            if (get(cur++) != prefix[j]) {
                ok = false
                break
            }
        }
        if (ok) {
            list.add(i)
        }
    }
    return list
}

fun ByteBuffer.putString(data: String) {
    data.toByteArray().forEach {
        put(it)
    }
}

/**
 * 根据前缀拆分ByteBuffer得到所有子ByteBuffer
 */
fun ByteBuffer.splitByPrefix(prefix: ByteArray): List<ByteBuffer> {
    val starts = indexOfAll(prefix)
    // Slices run from each match to just before the next, the last to limit - 1, dropping bytes
    // before the first: prefix 7 over 1 7 2 7 3 gives [7 2], [7 3].
    val intervals = starts.mapIndexed { i, start ->
        val end = if (i + 1 < starts.size) {
            starts[i + 1] - 1
        } else {
            limit() - 1
        }
        start to end
    }
    val array = array()
    return intervals.map {
        ByteBuffer.wrap(array.sliceArray(it.first..it.second))
    }
}

/**
 * 返回ByteBuffer是否以某个前缀开头
 */
fun ByteBuffer.startsWith(prefix: ByteArray): Boolean {
    // Compares from index 0, not position; an empty prefix yields true.
    for (i in prefix.indices) {
        if (get(i) != prefix[i]) return false
    }
    return true
}

fun ByteBuffer.putByte(value: Int) {
    put(value.toByte())
}

fun ByteBuffer.putShortAsByte(value: Short) {
    put(value.toByte())
}

/**
 * Keeps only the low 16 bits: 70000 is written as 4464.
 */
fun ByteBuffer.putIntAsShort(value: Int) {
    putShort(value.toShort())
}

fun ByteBuffer.putLongAsShort(value: Long) {
    putShort(value.toInt().toShort())
}
