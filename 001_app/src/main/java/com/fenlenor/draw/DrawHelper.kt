package com.fenlenor.draw

import android.view.View

/** Offsets a view's content from its edges at run time, as padding. */
object DrawHelper {
    /** The same [offset] on the left and right. */
    fun setOffsetX(view: View, offset: Int) =
        view.setPadding(offset, view.paddingTop, offset, view.paddingBottom)

    /** The same [offset] on the top and bottom. */
    fun setOffsetY(view: View, offset: Int) =
        view.setPadding(view.paddingLeft, offset, view.paddingRight, offset)
}
