/*
 * Provides log sinks that take a level, a tag and messages: appending to per-level files, writing
 * to logcat, doing nothing, or fanning out to several sinks through combine.
 */
package app.log

import android.util.Log
import app.context.AppContext
import app.draw.DateFormats
import app.format.FunctionPartial
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

/**
 * A single sink is returned as is rather than wrapped.
 */
fun combine(vararg sinks: (Int,String,Array<String>)->Unit): (Int,String,Array<String>)->Unit =
    if (sinks.size == 1) sinks[0]
    else {
        {
            level, tag, messages ->
            sinks.forEach { it(level, tag, messages) }
        }
    }

/**
 * One file per level under the external cache log folder, its name also carrying the formatted
 * current time.
 */
val sink: (Int,String,Array<String>)->Unit = fileSink { level, _ ->
    File(
        AppContext.context.externalCacheDir,
        "/log/" + levelNames(level)
                + "_" + DateFormats.formatDate(System.currentTimeMillis()) + ".log"
    )
}

fun fileSink(fileNamer: (Int, String) -> File)
        = {
    level: Int, tag: String, messages: Array<String>->
    try {
        // Exceptions from naming, creating or writing the file are swallowed, so they do not reach
        // the caller.
        val dest = fileNamer(level, tag)
        dest.parentFile?.mkdirs()
        if (!dest.exists()) dest.createNewFile()
        FileOutputStream(dest,true).use {
            OutputStreamWriter(it, Charsets.UTF_8).buffered().use {
                for (message in messages) {
                    it.write(message)
                    // A newline is added only when the message has no line separator anywhere in
                    // it.
                    if (!message.contains(System.lineSeparator())) {
                        it.newLine()
                    }
                }
                it.flush()
            }
            it.flush()
        }
    } catch (e: Exception) {
    }
}

fun noop(level: Int, tag: String, messages: Array<String>) {}

fun logcat(level: Int, tag: String, messages: Array<String>) {
    val partial = FunctionPartial.bindFirstOfTwo(
        FunctionPartial.bindFirstOfThree(
            Log::println,
            level
        ),tag
    )
    // Each message is passed on its own to the partial built from Log.println, with the level and
    // tag bound first.
    for (message in messages) {
        partial(message)
    }
}
