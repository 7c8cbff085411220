/*
 * Starts the file read on the app-wide scope with the IO dispatcher, so the caller returns at
 * once.
 */
package app.web.jsbridge

import com.evmedex.finance.view.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FileContentPlugin(private val value: Any?) {
    fun launchFileContent(callback: (Boolean, String) -> Unit) {
        App.appScope.launch(Dispatchers.IO) {
            fileContentCoroutine(value, callback)
        }
    }
}
