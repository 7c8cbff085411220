/*
 * Hands the assigned WebView to WebViewPool.recycle when the observed owner is destroyed and
 * ignores other events; webView is lateinit, so set it before ON_DESTROY.
 */
package com.fenlenor.android.widget.webView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.webview.client.WebViewPool
import com.tencent.smtt.sdk.WebView

internal class WebViewLifecycleObserver: LifecycleEventObserver {
    
    lateinit var webView: WebView
    
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) = when (event) {
        Lifecycle.Event.ON_DESTROY -> {
            WebViewPool.recycle(webView)
        }
        else -> {}
    }
}
