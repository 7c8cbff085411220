package app.helper

import java.io.File
import java.io.InputStream

object FileCopier {

    /** Writes [input] to the file at [path] and closes it; false if anything fails. */
    fun writeFromStream(path: String, input: InputStream): Boolean = runCatching {
        // input is closed even when the output file cannot be opened.
        input.use { source -> File(path).outputStream().use { source.copyTo(it) } }
    }.isSuccess
}
