package lib.core.util

import android.content.res.Resources
import android.util.DisplayMetrics
import app.context.AppContext

/**
 * Screen adaptation by width: apply() rescales the application's display metrics so that the
 * design width, in dp, spans the whole screen width. Font scaling keeps the user's ratio to the
 * density set with setDensity. A point (DimensionUtils' text sizes) converts to its own number, one
 * design unit, which the text views take as sp and so scale to the design width.
 */
object ScreenAdapter {
    private var designWidth = 360f
    private var designHeight = 640f

    /** The screen's own density, before any adaptation. */
    val density: Float get() = Resources.getSystem().displayMetrics.density

    /**
     * Read once when the object loads; setDensity replaces it.
     */
    private var baseDensity = density

    fun setDesignSize(width: Float, height: Float) {
        designWidth = width
        designHeight = height
    }

    fun setDensity(value: Float) {
        baseDensity = value
    }

    fun apply() {
        val metrics = AppContext.application.resources.displayMetrics
        // For example, a 1080-pixel-wide screen with design width 360 gives a density of 3.
        val target = metrics.widthPixels / designWidth
        // Keeps the user's font ratio: a system scaledDensity of 3.3 over baseDensity 3 is 1.1, so
        // a target of 3 gives 3.3.
        metrics.scaledDensity = target * (Resources.getSystem().displayMetrics.scaledDensity / baseDensity)
        metrics.density = target
        metrics.densityDpi = (target * DisplayMetrics.DENSITY_DEFAULT).toInt()
        metrics.xdpi = 72f
    }
}
