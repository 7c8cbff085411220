/*
 * Styles a DrawableTextView button label with the primary text color and the large text size from
 * AppConfig.
 */
package app.upgrade.dialog

import app.config.AppConfig
import ui.view.DrawableTextView

/**
 * 文字颜色与字号配置器
 */
internal object ButtonConfigurer : (DrawableTextView) -> Unit {
    override fun invoke(view: DrawableTextView) {
        with(view) {
            setTextColor(AppConfig.Colors.textPrimary)
            setTextSizeSp(AppConfig.Dimens.getTextSizeLarge())
        }
    }
}
