package app.core

import android.content.Context
import app.context.AppContext

/**
 * Keeps a context's display metrics in step with the application's, which the screen adaptation
 * at start may have rescaled, so unit conversions made through that context agree with the app.
 */
object DisplayConfig {
    fun update(context: Context) {
        val app = AppContext.get().resources.displayMetrics
        val metrics = context.resources.displayMetrics
        // Changes the context's metrics object in place; sizes in pixels are left as they are.
        metrics.density = app.density
        metrics.scaledDensity = app.scaledDensity
        metrics.densityDpi = app.densityDpi
        metrics.xdpi = app.xdpi
    }
}
