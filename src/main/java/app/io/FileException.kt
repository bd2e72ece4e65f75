package app.io

import java.io.File
import java.io.IOException

/**
 * Indicates that an operation on a file failed.
 */
open class FileException
/**
 * Constructs an [FileException] with its file
 * path, a second file path, or an additional reason.
 *
 * @param file The path of the file
 * @param otherFile The second file which was involved if this was an
 * operation involving two files.
 * @param reason A reason for the file exception.
 */
internal constructor(
    private val file: File,
    private val otherFile: File?,
    private val reason: String?
) : IOException(buildMessage(file, otherFile, reason))
