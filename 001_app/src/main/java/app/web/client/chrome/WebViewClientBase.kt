package app.web.client.chrome

import android.graphics.Bitmap
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * Every callback the clients of the chain use goes to the delegate when one is set and to the
 * WebViewClient defaults otherwise.
 */
open class WebViewClientBase : WebViewClient() {
    /**
     * Null until the client is chained; while it is null, every callback falls through to
     * WebViewClient's defaults.
     */
    private var delegate: WebViewClient? = null

    /**
     * Each call replaces the previous delegate rather than adding another; chainedAgainst sets
     * each client's delegate to the next one in the chain.
     */
    fun setDelegate(delegate: WebViewClient) {
        this.delegate = delegate
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // The delegate's Boolean is never null, so "?:" reaches the default only when no delegate
        // is set.
        return delegate?.shouldOverrideUrlLoading(view, url) ?: super.shouldOverrideUrlLoading(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return delegate?.shouldOverrideUrlLoading(view, request) ?: super.shouldOverrideUrlLoading(view, request)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // The delegate's call returns Unit, never null, so the default runs only when there is no
        // delegate.
        delegate?.onPageStarted(view, url, favicon) ?: super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        delegate?.onPageFinished(view, url) ?: super.onPageFinished(view, url)
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        delegate?.onReceivedError(view, errorCode, description, failingUrl) ?: super.onReceivedError(view, errorCode, description, failingUrl)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        delegate?.onReceivedError(view, request, error) ?: super.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        delegate?.onReceivedHttpError(view, request, errorResponse) ?: super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        // With a delegate its answer stands, null included: the defaults only end the chain.
        val delegate = delegate ?: return super.shouldInterceptRequest(view, url)
        // The delegate is the next client in the chain, and each client forwards on the same way
        // until the last one reaches the WebView's earlier client.
        return delegate.shouldInterceptRequest(view, url)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val delegate = delegate ?: return super.shouldInterceptRequest(view, request)
        return delegate.shouldInterceptRequest(view, request)
    }
}

/**
 * Chains the clients in order, the last one in front of [next] (the WebView's client so far), and
 * returns the head to set on the WebView.
 */
fun Array<out WebViewClientBase>.chainedAgainst(next: WebViewClient?): WebViewClient? =
    foldRight(next) { client, tail -> client.also { if (tail != null) it.setDelegate(tail) } }

/** Same as the WebViewClient chain, for chrome clients. */
fun List<WebChromeClientBase>.chainedAgainst(next: WebChromeClient?): WebChromeClient? =
    foldRight(next) { client, tail -> client.also { if (tail != null) it.setDelegate(tail) } }
