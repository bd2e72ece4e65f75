/*
 * Case-sensitive MIME type checks on an audio or video prefix.
 */
package app.talrobex

fun String.isAudio(): Boolean = startsWith("audio")

fun String.isVideo(): Boolean = startsWith("video")
