package app.web.jsbridge

import app.helper.FileItem as MediaItem
import com.evmedex.finance.view.CameraActivity

suspend fun cameraPickCoroutine(
    value: Any?,
    plugin: NewJsBridgePluginManager,
    handler: suspend (Boolean, List<MediaItem>) -> Unit,
) {
    val type = value as? String ?: "none"
    val fragment = NewJsBridgePluginManager.getFragment(plugin).requireActivity()
    val items = CameraActivity.startForResult(fragment, type)
    handler(items.isNotEmpty(), items)
}
