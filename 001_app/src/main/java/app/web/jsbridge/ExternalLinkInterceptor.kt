package app.web.jsbridge

import android.content.Intent
import android.net.Uri
import app.base.core.webview.client.UrlInterceptor
import app.log.Logger
import app.context.AppContext
import app.mvi.web.JsBridge
import com.tencent.smtt.sdk.WebView

class ExternalLinkInterceptor(managerProvider: () -> JsBridge?) :
    UrlInterceptor {
    private val managerProvider = managerProvider;

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        response: Uri?,
        header: Map<String, String>?,
    ): Boolean {
        val url = response.toString()
        val jsBridge = managerProvider()


        //jsBridge是否消化掉,消化掉就不处理了

        var intercepted = false;
        jsBridge?.apply {
            intercepted = handleMessage(url)
        }

        if (!intercepted) {
            //不是http开头的
            val skip = !url.startsWith("https://") && !url.startsWith("http://")
            if (skip) {
                try {
                    Intent(Intent.ACTION_VIEW, response).apply {
                        //参考 android.content.Intent对应的常量
                        this.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        )
                    }.run {
                        AppContext.context.startActivity(this)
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
