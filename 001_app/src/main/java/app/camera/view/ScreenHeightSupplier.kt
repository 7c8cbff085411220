/*
 * Supplies the screen height that the shared ScreenMetrics instance reports on each call.
 */
package app.camera.view

import app.context.ScreenMetrics

object ScreenHeightSupplier : () -> Int {
    override fun invoke(): Int = ScreenMetrics.instance.getScreenHeight()
}
