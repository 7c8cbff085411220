/*
 * Maps each shape kind to the GradientDrawable shape constant; gradientDrawable uses RECTANGLE as
 * its default.
 */
package app.drawable

import android.graphics.drawable.GradientDrawable

enum class ShapeType(public val value: Int) {
    RECTANGLE(GradientDrawable.RECTANGLE),
    OVAL(GradientDrawable.OVAL),
    LINE(GradientDrawable.LINE),
    RING(GradientDrawable.RING)
}
