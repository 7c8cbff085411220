package app.drawable

import android.graphics.drawable.GradientDrawable

@BgDrawerDsl
class CornerRadiiBuilder {
    var radius: Float = 0.0f

    var topLeft: Float = Float.NaN
    var topRight: Float = Float.NaN
    var bottomLeft: Float = Float.NaN
    var bottomRight: Float = Float.NaN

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
        // Any per-corner value switches to cornerRadii, otherwise one uniform radius is used.
        // Example: radius 8 with topLeft 16 gives [16,16,8,8,8,8,8,8].
        if (sp) {
            drawable.cornerRadii = rArr
        } else {
            drawable.cornerRadius = radius
        }
    }
}
