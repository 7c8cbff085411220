package app.upgrade.dialog

import app.config.AppConfig
import app.drawable.ShapeBuilder
import app.drawable.configureCornerRadii

/**
 * 形状样式配置器
 */
internal object ButtonBackgroundStyle : (ShapeBuilder) -> Unit {
    override fun invoke(shape: ShapeBuilder) {
        // The fill is set first; the corners come from ButtonCornerRadii.
        shape.setSolidColor(AppConfig.Colors.errorRed)
        // The corner radius comes from ButtonCornerRadii, so changing that also reshapes this
        // block.
        shape.configureCornerRadii(ButtonCornerRadii)
    }
}
