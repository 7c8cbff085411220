/*
 * Launches each request's intent through a supplied launcher and feeds the outcome back into the
 * page's callback. The same class therefore works with a fragment or with any other launch
 * function.
 */
package app.webview.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import app.result.Result
import app.result.ResultCallback
import com.fenlenor.android.startActivityForResult
import com.tencent.smtt.sdk.ValueCallback

/**
 * The launcher starts the intent and later reports its result. The Fragment constructor routes
 * this through Fragment.startActivityForResult.
 */
class FragmentFileChooser(private val launcher: (Intent, (Result<Intent?>) -> Unit) -> Unit) : FileChooser {

    constructor(fragment: Fragment) : this({ intent, callback ->
        fragment.startActivityForResult(intent, ResultCallback { callback(it) })
    })

    override fun handleFileChooser(request: FileChooser.FileChooserRequest, callback: ValueCallback<Array<Uri>>): Boolean {
        // The callback runs later, when the launcher reports back; returning true tells the web
        // client the request is taken even before a result exists.
        launcher(request.createIntent()) { result ->
            val intent = result.value
            // A missing intent reports null to the page; otherwise the request parses the intent
            // as an OK result.
            if (intent == null) {
                callback.onReceiveValue(null)
            } else {
                callback.onReceiveValue(request.parseResult(Activity.RESULT_OK, intent))
            }
        }
        return true
    }
}
