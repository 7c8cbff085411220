/*
 * Gives the panel shape a single 6dp corner radius, converted to float pixels;
 * PanelBackgroundStyle applies it.
 */
package app.upgrade.dialog

import app.draw.dpToPxFloat
import app.drawable.CornerRadiiBuilder

/**
 * 圆角半径配置器
 */
internal object PanelCornerRadii : (CornerRadiiBuilder) -> Unit {
    override fun invoke(radii: CornerRadiiBuilder) {
        radii.setRadius(dpToPxFloat(6f))
    }
}
