/*
 * Packs bytes and booleans into bit positions of an Int.
 */
package app.talrobex

fun shiftByte(value: Byte, bits: Int): Int = value.toInt() shl bits

fun toBit(value: Boolean): Int = if (value) 1 else 0

fun shiftBit(value: Boolean, bits: Int): Int = toBit(value) shl bits
