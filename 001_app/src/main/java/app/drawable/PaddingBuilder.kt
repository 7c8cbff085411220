/*
 * Holds four padding values and writes them as a Rect into a GradientDrawable's mPadding field
 * through Reflector.
 */
package app.drawable

import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import app.context.Reflector

class PaddingBuilder {
    var left: Int = 0
    var right: Int = 0
    var top: Int = 0
    var bottom: Int = 0

    fun applyTo(drawable: GradientDrawable) {
        // Rect takes left, top, right, bottom, which differs from the order the fields are
        // declared in.
        val rect = Rect(left, top, right, bottom)
        Reflector
            .on(drawable)
            .setFieldValue("mPadding", rect)
    }

    fun setAll(padding: Int) {
        left = padding
        right = padding
        top = padding
        bottom = padding
    }
}
