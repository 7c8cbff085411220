/*
 * Exposes the status bar height, computed on first access and then cached.
 */
package app.lifecycle

import android.view.View

object StatusBarUtil {
    init {
        View.generateViewId()
    }

    val statusBarHeight by lazy(StatusBarHeightProvider)

    /** The callers' spelling of [statusBarHeight]. */
    @JvmName("statusBarHeightOf")
    fun getStatusBarHeight() = statusBarHeight
}
