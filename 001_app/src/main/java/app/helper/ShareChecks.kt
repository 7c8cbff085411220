package app.helper

import java.io.File

/** An existing regular file with content. */
val File.isValidFile: Boolean
    get() = isFile && length() > 0

/** An http or https address. */
val String.isNetUrl: Boolean
    get() = startsWith("http://", true) || startsWith("https://", true)

/** A value worth using: not blank. */
fun String.check(): Boolean = isNotBlank()
