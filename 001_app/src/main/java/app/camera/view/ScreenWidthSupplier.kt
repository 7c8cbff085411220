/*
 * Supplies the screen width that the shared ScreenMetrics instance reports on each call.
 */
package app.camera.view

import app.context.ScreenMetrics

object ScreenWidthSupplier : () -> Int {
    override fun invoke(): Int = ScreenMetrics.instance.getScreenWidth()
}
