/*
 * Opens the camera for a media type and passes the captured items to the handler, treating an
 * empty list as failure.
 */
package app.web.jsbridge

import app.helper.FileItem
import com.evmedex.finance.view.CameraActivity

suspend fun cameraPickCoroutine(
    value: Any?,
    plugin: NewJsBridgePluginManager,
    handler: suspend (Boolean, List<FileItem>) -> Unit,
) {
    // Any value that is not a String becomes "none".
    val type = value as? String ?: "none"
    val activity = NewJsBridgePluginManager.getFragment(plugin).requireActivity()
    val items = CameraActivity.startForResult(activity, type)
    handler(items.isNotEmpty(), items)
}
