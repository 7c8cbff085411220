package app.web.jsbridge

import app.context.Base64Codec as ContentEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

suspend fun fileContentCoroutine(value: Any?, callback: (Boolean, String) -> Unit) {
    try {
        val json = value as JSONObject
        val path = json.getString("path")
        val bytes = File(path).readBytes()
        val content = ContentEncoder.encode(bytes)
        withContext(Dispatchers.Main) {
            fileContentSuccess(callback, content)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            fileContentFailure(callback)
        }
    }
}
