package app.drawable

import android.graphics.drawable.GradientDrawable

@BgDrawerDsl
class ShapeBuilder : BackgroundDrawer() {
    val corners = CornerRadiiBuilder()

    /** One radius, in px, for all four corners. */
    fun cornerRadius(radius: Int) = corners.setRadius(radius.toFloat())

    /**
     * Corner radii are written after the base settings on the same drawable.
     */
    override fun applyTo(drawable: GradientDrawable) {
        super.applyTo(drawable)
        corners.applyTo(drawable)
    }
}
