/*
 * Forwards the web engine's file requests to whichever FileChooser is bound, wrapping each in the
 * matching request type. When no chooser is bound, the base client's handling runs instead.
 * Binding a new chooser replaces the previous one.
 */
package app.webview.client

import android.net.Uri
import app.result.Cancelable
import app.web.client.chrome.WebChromeClientBase
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

class FileChooserClient : WebChromeClientBase() {

    private var chooser: FileChooser? = null

    fun bindChooser(chooser: FileChooser): Cancelable {
        this.chooser = chooser
        return object : Cancelable {
            override fun cancel() {
                // Cancelling a stale binding does nothing, so it never clears a chooser bound
                // later.
                if (isCancelled) return
                this@FileChooserClient.chooser = null
            }

            /**
             * Turns true as soon as another chooser is bound or this binding is cleared.
             */
            override val isCancelled: Boolean
                get() = this@FileChooserClient.chooser != chooser
        }
    }

    private fun deliverUris(callback: ValueCallback<Uri>, uris: Array<Uri>?) {
        callback.onReceiveValue(uris?.firstOrNull())
    }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        // A bound chooser's false is returned as is; only a null chooser falls through to super.
        return chooser?.handleFileChooser(FileChooser.ParamsChooserRequest(fileChooserParams), filePathCallback)
                ?: super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
    }

    override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
        // The legacy single-file callback gets the first chosen URI or null, and capture is always
        // passed as false.
        chooser?.handleFileChooser(FileChooser.AcceptTypeChooserRequest(acceptType, false), ValueCallback { deliverUris(uploadMsg, it) })
                ?: super.openFileChooser(uploadMsg, acceptType, capture)
    }
}
