/*
 * Finishes a file choice. On success it uploads the items through the plugin manager with the
 * caller's weak fragment reference; on failure it reports false with an empty JSON array.
 */
package app.web.jsbridge

import app.helper.FileItem
import com.evmedex.finance.view.web.WebFragment
import java.lang.ref.WeakReference

suspend fun chooseFileHandlerCoroutine(
    success: Boolean,
    items: List<FileItem>,
    plugin: NewJsBridgePluginManager,
    fragment: WeakReference<WebFragment>,
    callback: (Boolean, String) -> Unit,
) {
    if (success) {
        NewJsBridgePluginManager.invokeUploadFile(plugin, fragment, items, callback)
    } else {
        NewJsBridgePluginManager.invokeBuildCallback(plugin, callback).invoke(false, "[]")
    }
}
