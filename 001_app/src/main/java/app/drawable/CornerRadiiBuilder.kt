package app.drawable

import android.graphics.drawable.GradientDrawable

@BgDrawerDsl
class CornerRadiiBuilder {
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

    fun applyTo(drawable: GradientDrawable) {
        var sp = false
        // Holds eight values, an x/y pair per corner clockwise from top-left. Unset corners keep
        // the shared radius.
        val rArr = FloatArray(8) { radius }
        topLeft.doIfValid {
            rArr[0] = topLeft; rArr[1] = topLeft; sp = true
        }
        topRight.doIfValid {
            rArr[2] = topRight; rArr[3] = topRight; sp = true
        }
        bottomRight.doIfValid {
            rArr[4] = bottomRight; rArr[5] = bottomRight; sp = true
        }
        bottomLeft.doIfValid {
            rArr[6] = bottomLeft; rArr[7] = bottomLeft; sp = true
        }
        startWidth.doIfValid {
            rArr[0] = startWidth; rArr[6] = startWidth; sp = true
        }
        endWidth.doIfValid {
            rArr[2] = endWidth; rArr[4] = endWidth; sp = true
        }
        // Any per-corner value switches to cornerRadii, otherwise one uniform radius is used.
        // Example: radius 8 with topLeft 16 gives [16,16,8,8,8,8,8,8].
        if (sp) {
            drawable.cornerRadii = rArr
        } else {
            drawable.cornerRadius = radius
        }
    }
}
