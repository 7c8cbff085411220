/*
 * Sets 10dp padding on all sides, as whole pixels from dpToPx; PanelBackgroundStyle applies it.
 */
package app.upgrade.dialog

import app.draw.dpToPx
import app.drawable.PaddingBuilder

/**
 * 内边距配置器
 */
internal object SpacingConfigurer : (PaddingBuilder) -> Unit {
    override fun invoke(padding: PaddingBuilder) {
        padding.setAll(dpToPx(10))
    }
}
