// Stands in for Anko's AnkoContext (org.jetbrains.anko), which is not served.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

/**
 * A parent for views built outside any layout: a view built in it is kept in [view] and not
 * attached anywhere, so the caller can add it where it likes.
 */
class AnkoContext<out T : Context> private constructor(val ctx: T) : ViewManager {

    var view: View? = null
        private set

    override fun addView(view: View, params: ViewGroup.LayoutParams?) {
        if (params != null) view.layoutParams = params
        this.view = view
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        view.layoutParams = params
    }

    override fun removeView(view: View) {
        if (this.view === view) this.view = null
    }

    companion object {
        fun create(ctx: Context): AnkoContext<Context> = AnkoContext(ctx)
    }
}
