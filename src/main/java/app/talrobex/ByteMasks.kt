/*
 * Widens a byte to 0..255 before masking, avoiding sign extension.
 */
package app.talrobex

fun maskUnsigned(value: Byte, mask: Int): Int {
    return toUnsigned(value) and mask
}

private fun toUnsigned(value: Byte): Int = value.toInt() and 0xff
