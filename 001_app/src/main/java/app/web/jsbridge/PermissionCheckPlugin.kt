package app.web.jsbridge

import app.media.PermissionManager

object PermissionCheckPlugin {
    fun checkPermission(callback: (Boolean, String) -> Unit) {
        PermissionManager.prepare()
        // The answer goes through ResultDeliveryCallback rather than straight to the page's
        // callback.
        val delivery = ResultDeliveryCallback(callback)
        // The first argument of check is left at its default value.
        PermissionManager.check { success, result -> delivery.deliver(success, result) }
    }
}
