/*
 * Lets a pluggable ResourceInterceptor answer resource loads before the WebView fetches them. A
 * null response, or no interceptor at all, passes the request on to the superclass. The
 * interceptor can be swapped, or cleared with null, at any time through setInterceptor.
 */
package app.webview.client

import app.web.client.chrome.WebViewClientBase
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView

class ResourceInterceptWebViewClient: WebViewClientBase() {
    private var interceptor: ResourceInterceptor? = null

    fun setInterceptor(interceptor: ResourceInterceptor?){
        this.interceptor = interceptor
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        // This URL-only overload carries no headers, so the interceptor receives an empty map.
        val response = interceptor?.loadResource(url, emptyMap())
        return response ?: super.shouldInterceptRequest(view, url)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Only GET requests are offered to the interceptor
        if(request.method == "GET"){
            // The request's own headers are handed to the interceptor unchanged.
            val response = interceptor?.loadResource(request.url.toString(), request.requestHeaders)
            return response ?: super.shouldInterceptRequest(view, request)
        }
        return super.shouldInterceptRequest(view, request)
    }
}
