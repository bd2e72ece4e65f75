/*
 * Builds the exception message as the file path, then " -> " and the second path if present, then
 * ": " and the reason if present, for example "a.txt -> b.txt: denied".
 */
package app.io

import java.io.File

private fun formatMessage(
    file: File,
    otherFile: File?,
    reason: String?
): String {
    val message = buildString {
        append(file.toString())
        if (otherFile != null) {
            append(" -> $otherFile")
        }
        if (reason != null) {
            append(": $reason")
        }
    }
    return message
}

internal fun buildMessage(
    file: File,
    otherFile: File?,
    reason: String?
): String {
    return formatMessage(file, otherFile, reason)
}
