/*
 * Reads picker options from a JSONObject, then sends image or video requests to the media picker
 * and every other type to the system file chooser. Both paths report their results through
 * chooseFileHandlerCoroutine.
 */
package app.web.jsbridge

import app.helper.FileItem
import app.helper.FileSelectHelper
import com.evmedex.finance.view.web.WebFragment
import org.json.JSONObject
import java.lang.ref.WeakReference

suspend fun chooseFileCoroutine(
    value: Any?,
    plugin: NewJsBridgePluginManager,
    fragment: WeakReference<WebFragment>,
    callback: (Boolean, String) -> Unit,
) {
    // A null item list becomes an empty list before the handler sees it.
    val onChosen: suspend (Boolean, List<FileItem>?) -> Unit = { ok, items ->
        chooseFileHandlerCoroutine(ok, items.orEmpty(), plugin, fragment, callback)
    }
    var type = FileSelectHelper.MediaType.ALL.name.lowercase()
    var count = 1
    var recordType = "Upload"
    // Any value that is not a JSONObject keeps the defaults: all types, one file, "Upload".
    if (value is JSONObject) {
        // The type is lowercased so it can match the lowercased enum names, so "IMAGE" becomes
        // "image".
        type = value.optString("type", type).lowercase()
        count = value.optInt("count", 1)
        recordType = value.optString("recordType", "Upload")
    }
    val imageType = FileSelectHelper.MediaType.IMAGE.name.lowercase()
    val videoType = FileSelectHelper.MediaType.VIDEO.name.lowercase()
    if (type == imageType || type == videoType) {
        FileSelectHelper.chooseImageOrVideo(type == imageType, count, recordType, onChosen)
    } else {
        FileSelectHelper.chooseFileBySys(count, recordType, type, onChosen)
    }
}
