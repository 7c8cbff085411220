/*
 * Styles a CenteredTextView with the secondary text color and the small text size from AppConfig.
 */
package app.upgrade.dialog

import app.config.AppConfig
import app.draw.dpToPxFloat
import ui.view.CenteredTextView

/**
 * 文字样式配置器
 */
internal object InfoTextStyle : (CenteredTextView) -> Unit {
    override fun invoke(view: CenteredTextView) {
        with(view) {
            setTextColor(AppConfig.Colors.textSecondary)
            setTextSize(AppConfig.Dimens.getTextSizeSmall())
            // Passes 4dp, converted to pixels, as the added line spacing with a 1.0 multiplier.
            setLineSpacing(dpToPxFloat(4f), 1.0f)
        }
    }
}
