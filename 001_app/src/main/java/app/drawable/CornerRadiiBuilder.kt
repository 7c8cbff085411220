/*
 * Gathers corner radii for a GradientDrawable: one uniform radius plus optional per-corner and
 * per-side horizontal overrides, where NaN means unset. applyTo uses the uniform cornerRadius
 * unless some override is set, and then it writes a full eight-value array.
 */
package app.drawable

import android.graphics.drawable.GradientDrawable

@BgDrawerDsl
class CornerRadiiBuilder {
    /**
     * Fills every corner not overridden; it stays 0 unless set.
     */
    private var radius: Float = 0.0f

    var topLeft: Float = Float.NaN
    var topRight: Float = Float.NaN
    var bottomLeft: Float = Float.NaN
    var bottomRight: Float = Float.NaN

    /** Horizontal radii of the start (left) and end (right) corners; NaN leaves them as set above. */
    private var startWidth: Float = Float.NaN
    private var endWidth: Float = Float.NaN

    fun setRadius(radius: Float) { this.radius = radius }

    fun setTopRadius(radius: Float) { topLeft = radius; topRight = radius }

    fun setBottomRadius(radius: Float) { bottomLeft = radius; bottomRight = radius }

    fun setStartWidth(width: Float) { startWidth = width }

    fun setEndWidth(width: Float) { endWidth = width }

    /**
     * The array holds x,y pairs in the order top-left, top-right, bottom-right, bottom-left. Start
     * and end widths run last and replace only the x values, so they win over corner settings. For
     * radius 8, topLeft 4 and startWidth 12, the array is [12,4,8,8,8,8,12,8].
     */
    fun applyTo(drawable: GradientDrawable) {
        var perCorner = false
        val radii = FloatArray(8) { radius }
        topLeft.doIfValid {
            radii[0] = topLeft; radii[1] = topLeft; perCorner = true
        }
        topRight.doIfValid {
            radii[2] = topRight; radii[3] = topRight; perCorner = true
        }
        bottomRight.doIfValid {
            radii[4] = bottomRight; radii[5] = bottomRight; perCorner = true
        }
        bottomLeft.doIfValid {
            radii[6] = bottomLeft; radii[7] = bottomLeft; perCorner = true
        }
        startWidth.doIfValid {
            radii[0] = startWidth; radii[6] = startWidth; perCorner = true
        }
        endWidth.doIfValid {
            radii[2] = endWidth; radii[4] = endWidth; perCorner = true
        }
        // When no override is set, the single uniform radius is used alone.
        if (perCorner) {
            drawable.cornerRadii = radii
        } else {
            drawable.cornerRadius = radius
        }
    }
}
