package app.web.jsbridge

import app.helper.FileItem as MediaItem
import app.helper.FileSelectHelper as MediaPicker
import com.evmedex.finance.view.web.WebFragment
import org.json.JSONObject
import java.lang.ref.WeakReference

suspend fun chooseFileCoroutine(
    value: Any?,
    plugin: NewJsBridgePluginManager,
    fragment: WeakReference<WebFragment>,
    callback: (Boolean, String) -> Unit,
) {
    val onChosen: suspend (Boolean, List<MediaItem>?) -> Unit = { ok, items ->
        chooseFileHandlerCoroutine(ok, items.orEmpty(), plugin, fragment, callback)
    }
    var type = MediaPicker.MediaType.ALL.name.lowercase()
    var count = 1
    var recordType = "Upload"
    if (value is JSONObject) {
        type = value.optString("type", type).lowercase()
        count = value.optInt("count", 1)
        recordType = value.optString("recordType", "Upload")
    }
    val imageType = MediaPicker.MediaType.IMAGE.name.lowercase()
    val videoType = MediaPicker.MediaType.VIDEO.name.lowercase()
    if (type == imageType || type == videoType) {
        MediaPicker.chooseImageOrVideo(type == imageType, count, recordType, onChosen)
    } else {
        MediaPicker.chooseFileBySys(count, recordType, type, onChosen)
    }
}
