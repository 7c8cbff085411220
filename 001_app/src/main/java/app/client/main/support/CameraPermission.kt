package app.client.main.support

import android.Manifest
import androidx.activity.ComponentActivity
import app.helper.CoroutineHelper
import app.lifecycle.PermissionManager

/**
 * The camera permission, asked on the screen the user sees.
 */
object CameraPermission {

    /**
     * Runs [block] on the active activity; does nothing when there is none. Inline, so the block may
     * suspend.
     */
    inline fun withActivity(block: ComponentActivity.() -> Unit) {
        // Only a ComponentActivity on top counts; otherwise block is skipped without any report.
        CoroutineHelper.withActivity { it.block() }
    }

    /**
     * Asks for the camera permission unless it is granted already; true once it is granted.
     */
    suspend fun requestCamera(activity: ComponentActivity): Boolean =
        PermissionManager.coRequestAllPermissions(activity, Manifest.permission.CAMERA)
}
