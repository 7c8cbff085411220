/*
 * Returns a response for the URL, or null to load normally.
 */
package app.webview.client

import com.tencent.smtt.export.external.interfaces.WebResourceResponse

interface ResourceInterceptor {
    fun loadResource(url: String, requestHeaders: Map<String, String>): WebResourceResponse?
}
