/*
 * Turns the web view's client callbacks into one start and then one finish or error per page load
 * for registered PageLoadListeners. pendingUrl holds the URL of the load in progress and is empty
 * when idle. onPageStarted sets it, and the first finish or matching error that follows reports it
 * and clears it. Starts that arrive while a load is pending are dropped, so redirects inside one
 * load report only the first URL.
 */
package app.webview.client

import android.graphics.Bitmap
import app.result.Cancelable
import app.web.client.chrome.WebViewClientBase
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView

class PageStateTracker : WebViewClientBase() {

    private var pendingUrl = ""
    private val listeners = mutableListOf<PageLoadListener>()

    fun addListener(listener: PageLoadListener): Cancelable {
        // Adding the same listener twice keeps one entry, and both returned Cancelables then refer
        // to that entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
        return object : Cancelable {
            override val isCancelled: Boolean
                get() = !listeners.contains(listener)

            override fun cancel() {
                if (listeners.contains(listener)) {
                    listeners.remove(listener)
                }
            }
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // A finish with no pending load, such as one after an error was already reported, is not
        // passed on.
        if (pendingUrl.isNotEmpty()) {
            listeners.forEach {
                // Listeners get the URL recorded at start, not the url passed to this call.
                it.onPageFinished(pendingUrl)
            }
            pendingUrl = ""
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (pendingUrl.isEmpty()) {
            pendingUrl = url
            listeners.forEach { it.onPageStarted(url) }
        }
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        if (pendingUrl.isNotEmpty()
                && view.url == failingUrl) {
            listeners.forEach { it.onError(pendingUrl, errorCode, description) }
            pendingUrl = ""
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (request.isForMainFrame
                && pendingUrl.isNotEmpty()
                && view.url == request.url.toString()) {
            // HTTP errors carry no description, so listeners receive the status code and an empty
            // string.
            listeners.forEach { it.onError(pendingUrl, errorResponse.statusCode, "") }
            pendingUrl = ""
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Sub-resource failures are ignored; only a main-frame error for the shown URL ends the
        // load.
        if (request.isForMainFrame
                && pendingUrl.isNotEmpty()
                && view.url == request.url.toString()) {
            listeners.forEach { it.onError(pendingUrl, error.errorCode, error.description) }
            pendingUrl = ""
        }
    }

}
