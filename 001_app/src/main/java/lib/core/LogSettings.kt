package lib.core

import app.log.Logger
import app.log.combine
import app.log.logcat
import app.log.noop
import app.log.sink

/**
 * How the app logs, applied to Logger by install(): a debug run prints each record to logcat and
 * appends it to the day's log file (LogSinks.kt); any other run prints nothing.
 */
object LogSettings {
    var isDebug = false

    /** Whether a record starts with its header: time, level, tag, process and thread. */
    var isIncludeThreadInfo = true

    /**
     * The flags are read when install() is called, so set them first; changing them later needs
     * another install().
     */
    fun install() = Logger.configure(isDebug, isIncludeThreadInfo, if (isDebug) combine(::logcat, sink) else ::noop)
}
