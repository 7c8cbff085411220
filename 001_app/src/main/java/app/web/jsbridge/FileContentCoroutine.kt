/*
 * Reads the file named by the request's "path", limited to the cache directories, and returns its
 * content as Base64 text. The callback runs on Dispatchers.Main for both outcomes.
 */
package app.web.jsbridge

import app.context.Base64Codec
import app.helper.FileCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

suspend fun fileContentCoroutine(value: Any?, callback: (Boolean, String) -> Unit) {
    // A value that is not a JSONObject, a missing path, a path outside the cache or a read error
    // all report failure.
    try {
        val json = value as JSONObject
        val path = json.getString("path")
        // Canonical paths resolve ".." and links before the startsWith check, so both sides are
        // compared in the same form.
        val file = File(path).canonicalFile
        // only files in the app's cache folders (internal or external), where it keeps its downloads
        require(listOf(FileCache.getBaseDir(true), FileCache.getBaseDir(false)).any { file.startsWith(it.canonicalFile) })
        val bytes = file.readBytes()
        val content = Base64Codec.encode(bytes)
        withContext(Dispatchers.Main) {
            fileContentSuccess(callback, content)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            fileContentFailure(callback)
        }
    }
}
