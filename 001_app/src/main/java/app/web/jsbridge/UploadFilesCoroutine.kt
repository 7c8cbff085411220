/*
 * Uploads the files via FileUploadHelper, reporting progress to the fragment, and returns the
 * helper's JSON array. Null files give null; a thrown failure is toasted on the main thread and
 * also yields null.
 */
package app.web.jsbridge

import app.log.Logger
import app.helper.FileItem
import app.helper.FileUploadHelper
import app.system.ToastUtils
import com.evmedex.finance.view.web.WebFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.lang.ref.WeakReference

suspend fun uploadFilesCoroutine(files: List<FileItem>?, fragment: WeakReference<WebFragment>): JSONArray? {
    return files?.let {
        val count = it.count()
        runCatching {
            FileUploadHelper.uploadObs(it, { current, total ->
                Logger.debug("进度:${current}  $total")
                // Progress stops quietly once the fragment is collected; zero or one file passes
                // 2, more pass 1.
                fragment.get()?.showProgress(current, total, if (count <= 1) 2 else 1)
            }, { message, throwable ->
                throwable.printStackTrace()
                Logger.debug("error", message, throwable.message ?: "null")
            })
        }.onFailure {
            withContext(Dispatchers.Main) {
                ToastUtils.showToast(it.message.orEmpty())
            }
        }.getOrNull()
    }
}
