package app.camera.view

import app.context.PackageHashHelper

/**
 * Asks the helper on every call; no height is cached here.
 */
object ScreenHeightSupplier : () -> Int {
    override fun invoke(): Int = PackageHashHelper.instance.getScreenHeight()
}
