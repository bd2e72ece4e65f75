/*
 * A FileException whose second file and reason default to null.
 */
package app.io

import java.io.File

class OptionalFileException internal constructor(
    file: File,
    otherFile: File? = null,
    reason: String? = null
)
    : FileException(file, otherFile, reason)
