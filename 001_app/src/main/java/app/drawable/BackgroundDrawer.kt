/*
 * Gathers shape settings and writes them onto a GradientDrawable in applyTo: stroke, size, padding
 * and gradient go first and the fill goes last. The ColorStateList fill is used only from API 21.
 * Below that, or when it is null, fallbackColor is used instead.
 */
package app.drawable

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Build

open class BackgroundDrawer {
  val stroke = ShapeStroke()
  val size = ShapeSize()
  val padding = PaddingBuilder()
  val gradient = GradientBuilder()
  var solidColor: ColorStateList? = null
  /**
   * Both solidColor(Int) and setSolidColor write this value. Int.MAX_VALUE marks that no colour
   * was chosen, and applyTo then sets no fill.
   */
  var fallbackColor: Int = Int.MAX_VALUE

  /** A plain solid fill colour. */
  fun solidColor(color: Int) { fallbackColor = color }

  fun setSolidColor(color: Int) = solidColor(color)

  open fun applyTo(drawable: GradientDrawable) {
    stroke.applyTo(drawable)
    size.applyTo(drawable)
    padding.applyTo(drawable)
    gradient.applyTo(drawable)
    val solidColor = solidColor
    if (solidColor != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        drawable.color = solidColor
      } else if (fallbackColor != Integer.MAX_VALUE) {
        drawable.setColor(fallbackColor)
      }
    } else if (fallbackColor != Integer.MAX_VALUE) {
      drawable.setColor(fallbackColor)
    }
  }
}
