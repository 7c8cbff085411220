/*
 * Gives the button shape a single 44dp corner radius, converted to float pixels;
 * ButtonBackgroundStyle applies it.
 */
package app.upgrade.dialog

import app.draw.dpToPxFloat
import app.drawable.CornerRadiiBuilder

/**
 * 圆角半径配置器
 */
internal object ButtonCornerRadii : (CornerRadiiBuilder) -> Unit {
    override fun invoke(radii: CornerRadiiBuilder) {
        radii.setRadius(dpToPxFloat(44f))
    }
}
