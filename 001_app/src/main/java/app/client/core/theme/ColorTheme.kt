/*
 * Dialog colours: a fixed white background, with text, divider and progress colours taken from
 * AppColor.
 */
package app.client.core.theme

import android.graphics.Color
import app.theme.AppColor

/** The colours dialogs are drawn in. */
object ColorTheme {
    fun dialogBackground(): Int = Color.WHITE

    fun textColor(): Int = AppColor.primaryText

    fun dividerColor(): Int = AppColor.progressTrack

    fun progressColor(): Int = AppColor.accent
}
