/*
 * Copies width and height onto a GradientDrawable. Both start at -1.
 */
package app.drawable

import android.graphics.drawable.GradientDrawable

class ShapeSize {
  var width = -1
  var height = -1

  fun applyTo(drawable: GradientDrawable) {
    drawable.setSize(width, height)
  }
}
