package app.webview.client

import android.net.Uri
import app.result.Cancelable
import app.web.client.chrome.WebViewClientBase
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebView

class UrlHandlerWebViewClient: WebViewClientBase() {
    private val handlers: MutableList<UrlOverrideHandler> = ArrayList()

    /**
     * Adding the same handler twice keeps one entry. The returned Cancelable reports cancelled
     * whenever the handler is absent, including after removal through another Cancelable for it.
     */
    fun addHandler(handler: UrlOverrideHandler): Cancelable {
        if (!handlers.contains(handler)) {
            handlers.add(handler)
        }
        return object : Cancelable {
            override fun cancel() {
                if (handlers.contains(handler)) {
                    handlers.remove(handler)
                }
            }

            override val isCancelled: Boolean
                get() = !handlers.contains(handler)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        var called = false
        // Handlers run in insertion order, and once one returns true the rest are skipped and the
        // load counts as handled.
        for (handler in handlers) {
            if (!called) {
                called = handler.handleUrl(view, uri, emptyMap())
            }
        }
        return if (!called) {
            super.shouldOverrideUrlLoading(view, url)
        } else true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        var called = false
        for (handler in handlers) {
            if (!called) {
                // Null request headers are passed on as an empty map.
                called = handler.handleUrl(view, request.url, request.requestHeaders ?: emptyMap())
            }
        }
        return if (!called) {
            super.shouldOverrideUrlLoading(view, request)
        } else true
    }
}
