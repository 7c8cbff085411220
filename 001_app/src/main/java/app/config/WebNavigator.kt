/*
 * Builds and reads the parameters of the "web" route. WebUrlBuilder collects url, title and
 * safeArea in a resolved request and turns them into a query string. WebArgs reads url and title
 * back from a received Bundle.
 */
package app.config

import android.net.Uri
import android.os.Bundle
import app.deeplink.NavRequest
import app.deeplink.Navigator

object WebNavigator {

    // 导航请求构建器（外部设置参数）
    class WebUrlBuilder(path: String) {
        private val request: NavRequest = Navigator.resolve(path)
        fun setUrl(url: String): WebUrlBuilder = apply { request.put("url", url) }
        fun setTitle(title: String): WebUrlBuilder = apply { request.put("title", title) }
        fun setSafeArea(safeArea: Boolean): WebUrlBuilder = apply { request.put("safeArea", safeArea) }
        fun build(): String {
            val bundle = request.bundle
            val parts = mutableListOf<String>()
            // url is required and percent-encoded by Uri.encode; for example, builder("a
            // b").setSafeArea(true).build() gives "web?url=a%20b&safeArea=T".
            parts += "url=${Uri.encode(bundle.getString("url") ?: throw IllegalArgumentException("未设置必需参数 url"))}"
            bundle.getString("title")?.let { parts += "title=${Uri.encode(it)}" }
            (bundle.get("safeArea") as? Boolean)?.let { parts += "safeArea=${if (it) "T" else "F"}" }
            return parts.joinToString(prefix = "web?", separator = "&")
        }
    }

    // 接收端参数解析器（extras方式）
    class WebArgs(private val bundle: Bundle) {
        /**
         * Throws when the sender never set url; a missing title instead falls back to the caller's
         * default.
         */
        fun getUrl(): String = bundle.getString("url") ?: throw NullPointerException("必要参数 url 未赋值")
        fun getTitle(default: String?): String? = bundle.getString("title", default)
    }

    fun builder(url: String): WebUrlBuilder = WebUrlBuilder("web").setUrl(url)
    fun wrapArgs(bundle: Bundle): WebArgs = WebArgs(bundle)
}
