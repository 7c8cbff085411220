/*
 * Maps each gradient kind to the GradientDrawable constant that GradientBuilder writes to
 * gradientType.
 */
package app.drawable

import android.graphics.drawable.GradientDrawable

enum class GradientType(public val value: Int) {
    LINEAR(GradientDrawable.LINEAR_GRADIENT),
    RADIAL(GradientDrawable.RADIAL_GRADIENT),
    SWEEP(GradientDrawable.SWEEP_GRADIENT),
}
