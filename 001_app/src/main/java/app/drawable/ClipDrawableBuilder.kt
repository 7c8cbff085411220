/*
 * DSL builder that gathers a drawable, gravity and orientation, then makes a ClipDrawable that
 * defaults to clipping horizontally from the start edge.
 */
package app.drawable

import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity

@DslMarker
annotation class ClipDrawableDsl

@ClipDrawableDsl
class ClipDrawableBuilder {
    var drawable: Drawable? = null
    var gravity: Int = Gravity.START
    var orientation: Int = ClipDrawable.HORIZONTAL

    fun source(drawable: Drawable) { this.drawable = drawable }

    /**
     * Throws IllegalStateException if no drawable was set through source or the property.
     */
    fun build(): ClipDrawable = ClipDrawable(
        drawable ?: error("drawable must be non-null"),
        gravity,
        orientation
    )
}
