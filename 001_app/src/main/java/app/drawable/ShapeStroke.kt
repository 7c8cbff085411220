/*
 * Writes the stroke width, dashes and colour onto a GradientDrawable. The ColorStateList is used
 * only from API 21. Below that, or when it is null, fallbackStrokeColor is used. With nothing set,
 * the stroke has width 0 and colour 0.
 */
package app.drawable

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Build

class ShapeStroke {
  var dashWidth: Float = 0F
  var dashGap: Float = 0F
  var strokeWidth: Int = 0
  var strokeColor: ColorStateList? = null
  var fallbackStrokeColor: Int = 0

  fun applyTo(drawable: GradientDrawable) {
    val strokeColor = strokeColor
    if (strokeColor != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        drawable.setStroke(strokeWidth, strokeColor, dashWidth, dashGap)
      } else {
        drawable.setStroke(strokeWidth, fallbackStrokeColor, dashWidth, dashGap)
      }
    } else {
      drawable.setStroke(strokeWidth, fallbackStrokeColor, dashWidth, dashGap)
    }
  }
}
