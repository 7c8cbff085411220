/*
 * Holds gradient settings and writes them onto a GradientDrawable in applyTo. Colors left at the
 * unset marker are dropped, which decides between a solid fill and a gradient.
 */
package app.drawable

import android.graphics.drawable.GradientDrawable

@BgDrawerDsl
class GradientBuilder {
    var orientation = GradientDrawable.Orientation.TOP_BOTTOM

    var type: GradientType = GradientType.LINEAR

    var centerX: Float = 0.5f
    var centerY: Float = 0.5f
    /**
     * NaN leaves the drawable's gradient radius untouched.
     */
    var radius: Float = Float.NaN

    // Int.MAX_VALUE marks a color as unset
    var startColor: Int = Int.MAX_VALUE
    var centerColor: Int = Int.MAX_VALUE
    var endColor: Int = Int.MAX_VALUE

    /**
     * Unset colors are removed, so startColor red and endColor blue give [red, blue]. One
     * remaining color becomes a solid setColor, two or three become the gradient colors, and none
     * leaves the colors unchanged. Because of the marker, the color 0x7FFFFFFF cannot be set.
     */
    fun applyTo(drawable: GradientDrawable) {
        drawable.gradientType = type.value
        drawable.setGradientCenter(centerX, centerY)
        radius.doIfValid {
            drawable.gradientRadius = radius
        }
        drawable.orientation = orientation
        val colors = intArrayOf(startColor, centerColor, endColor)
            .filter { it != Int.MAX_VALUE }
            .toIntArray()
        when {
            colors.size == 1 -> drawable.setColor(colors[0])

            colors.size >= 2 -> drawable.colors = colors
        }
    }
}
