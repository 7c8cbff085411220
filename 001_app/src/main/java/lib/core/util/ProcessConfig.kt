package lib.core.util

import android.os.Build
import android.webkit.WebView
import app.context.ProcessInfo

/**
 * Names the app's main process. From API 28 two processes may not share a WebView data directory,
 * so any other process of the app gets its own, suffixed with its process name.
 */
object ProcessConfig {
    fun setProcessName(mainProcessName: String) {
        val current: String? = ProcessInfo.processName
        // setDataDirectorySuffix exists only from API 28; an unknown process name keeps the
        // default directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && current != null && current != mainProcessName) {
            WebView.setDataDirectorySuffix(current)
        }
    }
}
