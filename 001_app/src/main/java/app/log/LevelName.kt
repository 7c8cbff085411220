/*
 * Maps an android.util.Log priority to a display name; any value not matched, including ASSERT,
 * yields "Assert".
 */
package app.log

import android.util.Log

object LevelName {

    fun levelName(level: Int): String =
        when (level) {
            Log.VERBOSE -> "Verbose"
            Log.DEBUG -> "Debug"
            Log.INFO -> "Info"
            Log.WARN -> "Warn"
            Log.ERROR -> "Error"
            else -> "Assert"
        }
}
