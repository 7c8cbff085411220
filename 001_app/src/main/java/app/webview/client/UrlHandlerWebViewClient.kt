/*
 * Offers each navigation to the registered UrlOverrideHandlers in the order they were added. The
 * first handler that returns true claims the URL and no later handler is asked. If none claims it,
 * the superclass decides. addHandler returns a Cancelable that unregisters its handler.
 */
package app.webview.client

import android.net.Uri
import app.result.Cancelable
import app.web.client.chrome.WebViewClientBase
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebView

class UrlHandlerWebViewClient: WebViewClientBase() {
    private val handlers: MutableList<UrlOverrideHandler> = ArrayList()

    /**
     * Adding a handler that is already registered keeps a single entry. Both returned Cancelables
     * then remove that same entry, and both report isCancelled.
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

            /**
             * This is derived from list membership, so it turns false again if the same handler is
             * added back later.
             */
            override val isCancelled: Boolean
                get() = !handlers.contains(handler)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = Uri.parse(url)
        var handled = false
        // After a claim the loop keeps running but skips the call. For example, with A returning
        // false and B returning true, both A and B are called and C is not.
        for (handler in handlers) {
            if (!handled) {
                handled = handler.handleUrl(view, uri, emptyMap())
            }
        }
        return if (!handled) {
            super.shouldOverrideUrlLoading(view, url)
        } else true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        var handled = false
        for (handler in handlers) {
            if (!handled) {
                // Null request headers become an empty map to satisfy the non-null parameter.
                handled = handler.handleUrl(view, request.url, request.requestHeaders ?: emptyMap())
            }
        }
        return if (!handled) {
            super.shouldOverrideUrlLoading(view, request)
        } else true
    }
}
