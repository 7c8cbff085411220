/*
 * Lets the JS bridge consume a WebView URL first; if it does not, any URL without an http or https
 * prefix is opened as an ACTION_VIEW intent in a new task. Returning true makes the WebView skip
 * loading the URL.
 */
package app.web.jsbridge

import android.content.Intent
import android.net.Uri
import app.base.core.webview.client.UrlInterceptor
import app.log.Logger
import app.context.AppContext
import app.mvi.web.JsBridge
import com.tencent.smtt.sdk.WebView

class ExternalLinkInterceptor(private val bridgeProvider: () -> JsBridge?) :
    UrlInterceptor {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        uri: Uri?,
        headers: Map<String, String>?,
    ): Boolean {
        val url = uri.toString()
        // Fetched per call, so a null bridge only skips to the scheme check.
        val jsBridge = bridgeProvider()


        //jsBridge是否消化掉,消化掉就不处理了

        var intercepted = false
        jsBridge?.apply {
            intercepted = handleMessage(url)
        }

        if (!intercepted) {
            //不是http开头的
            val notHttp = !url.startsWith("https://") && !url.startsWith("http://")
            if (notHttp) {
                try {
                    Intent(Intent.ACTION_VIEW, uri).apply {
                        //参考 android.content.Intent对应的常量
                        this.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        )
                    }.run {
                        AppContext.context.startActivity(this)
                        // Set only once startActivity returns; a thrown exception is logged and
                        // leaves false.
                        intercepted = true
                    }
                } catch (e: Exception) {
                    Logger.debug(e)
                }
            }
        }
        return intercepted
    }
}
