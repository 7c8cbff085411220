/*
 * Stops page loads and sub-resource requests whose URL matches a block rule, unless an allow rule
 * also matches. Every check goes through isBlocked, and blocked URLs are logged.
 */
package app.webview.client

import android.graphics.Bitmap
import app.log.Logger
import app.web.client.chrome.WebViewClientBase
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView

class UrlBlocker : WebViewClientBase() {

    private val blockRules = mutableListOf<Regex>()
    private val allowRules = mutableListOf<Regex>()

    fun isBlocked(url: String): Boolean {
        var result = false
        allowRules.forEach { if (!result) result = it.containsMatchIn(url) }
        if (result) return false
        blockRules.forEach { if (!result) result = it.containsMatchIn(url) }
        if (result) Logger.debug("block url -> " + url)
        return result
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // For a blocked page the load is stopped and super is not called.
        if (isBlocked(url)) {
            //直接停止加载
            view.stopLoading()
        } else {
            super.onPageStarted(view, url, favicon)
        }
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        return if (isBlocked(url)) {
            // A blocked request gets an empty response with no MIME type, encoding or data instead
            // of being fetched.
            WebResourceResponse(null, null, null)
        } else super.shouldInterceptRequest(view, url)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return if (isBlocked(request.url.toString())) {
            WebResourceResponse(null, null, null)
        } else super.shouldInterceptRequest(view, request)
    }

}
