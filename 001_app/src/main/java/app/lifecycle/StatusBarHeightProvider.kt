/*
 * Computes the status bar height in pixels, evaluated once by StatusBarUtil's lazy property.
 */
package app.lifecycle

import android.content.Context
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import app.context.AppContext

internal val StatusBarHeightProvider = {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        AppContext.application.getSystemService(Context.WINDOW_SERVICE).let {
            it as WindowManager
        }.currentWindowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars() or WindowInsets.Type.displayCutout()).top
    } else {
        val resources = AppContext.application.resources
        // Older releases read the framework dimen; a missing resource gives id 0 and a height of
        // 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }
}
