/*
 * Routes a camera result: captured items go to the upload path with a weakly held fragment, and a
 * failure reports false.
 */
package app.web.jsbridge

import app.helper.FileItem
import java.lang.ref.WeakReference

suspend fun cameraHandlerCoroutine(
    success: Boolean,
    items: List<FileItem>,
    plugin: NewJsBridgePluginManager,
    callback: (Boolean, String) -> Unit,
) {
    if (success) {
        NewJsBridgePluginManager.invokeUploadFile(
            plugin,
            WeakReference(NewJsBridgePluginManager.getFragment(plugin)),
            items,
            callback
        )
    } else {
        // A failure answers with an empty JSON array, the same shape the file chooser uses for its
        // failure.
        NewJsBridgePluginManager.invokeBuildCallback(plugin, callback).invoke(false, "[]")
    }
}
