/*
 * Lets a URL handler be written as one nullable-argument shouldOverrideUrlLoading method; the
 * inherited handleUrl passes its non-null view, uri and headers straight through and returns that
 * answer.
 */
package app.base.core.webview.client

import android.net.Uri
import app.webview.client.UrlOverrideHandler
import com.tencent.smtt.sdk.WebView

/**
 * A [UrlOverrideHandler] written in WebViewClient's terms: handleUrl asks shouldOverrideUrlLoading.
 */
interface UrlInterceptor : UrlOverrideHandler {
    fun shouldOverrideUrlLoading(view: WebView?, uri: Uri?, headers: Map<String, String>?): Boolean

    override fun handleUrl(view: WebView, uri: Uri, requestHeaders: Map<String, String>): Boolean =
        shouldOverrideUrlLoading(view, uri, requestHeaders)
}
