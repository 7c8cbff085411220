/*
 * Colour ints for the views, parsed from hex strings when the object is first used; AppColors
 * names the same object.
 */
package app.theme

import android.graphics.Color

/** The app's colours. */
object AppColor {
    val primaryText = Color.parseColor("#1A1A1A")
    val accent = Color.parseColor("#2A61FF")
    val gradientEnd = Color.parseColor("#34A0EE")
    val progressTrack = Color.parseColor("#E8ECF2")
    val progressFill = Color.parseColor("#2A61FF")
    val progressLabel = Color.parseColor("#737373")
    val buttonText = Color.WHITE
}

typealias AppColors = AppColor
