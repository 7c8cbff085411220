package app.upgrade.dialog

import app.config.AppConfig
import app.drawable.ShapeBuilder
import app.drawable.configureCornerRadii
import app.drawable.configurePadding

/**
 * 背景样式配置器
 */
internal object PanelBackgroundStyle : (ShapeBuilder) -> Unit {
    /**
     * White panel with 6dp corners from PanelCornerRadii and 10dp padding from SpacingConfigurer.
     */
    override fun invoke(shape: ShapeBuilder) {
        shape.setSolidColor(AppConfig.Colors.white)
        shape.configureCornerRadii(PanelCornerRadii)
        shape.configurePadding(SpacingConfigurer)
    }
}
