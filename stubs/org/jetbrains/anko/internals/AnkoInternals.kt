// Stands in for Anko (org.jetbrains.anko), which is not served: the internals the app's view builders call.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.ContextThemeWrapper
import org.jetbrains.anko.AnkoContext

object AnkoInternals {

    /** The context views built in [manager] are created with. */
    fun getContext(manager: ViewManager): Context = when (manager) {
        is ViewGroup -> manager.context
        is AnkoContext<*> -> manager.ctx
        else -> throw IllegalArgumentException("$manager is neither a ViewGroup nor an AnkoContext")
    }

    /** [ctx] itself when no theme is given (0 or -1), else [ctx] themed with [theme]. */
    fun wrapContextIfNeeded(ctx: Context, theme: Int): Context =
        if (theme == 0 || theme == -1) ctx else ContextThemeWrapper(ctx, theme)

    /** Adds a built view to its parent: a ViewGroup's child, or the AnkoContext's view. */
    fun <T : View> addView(manager: ViewManager, view: T) {
        when (manager) {
            is ViewGroup -> manager.addView(view)
            is AnkoContext<*> -> manager.addView(view, null)
            else -> throw IllegalArgumentException("$manager is neither a ViewGroup nor an AnkoContext")
        }
    }

    /** A view built on an activity becomes its content view. */
    fun <T : View> addView(activity: Activity, view: T) = activity.setContentView(view)
}
