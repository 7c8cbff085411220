/*
 * Opens the web container screen: newBuilder resolves the "webContainer" route and stores the url,
 * the setters add title and safe-area values, and show starts the request.
 */
package app.config

import android.content.Context
import app.deeplink.NavRequest
import app.deeplink.Navigator

object ContainerRouter {

    fun newBuilder(url: String): ContainerBuilder = ContainerBuilder("webContainer").setUrl(url)

    class ContainerBuilder(path: String) {
        // Resolved once per builder; every setter writes into this one request.
        private val request: NavRequest = Navigator.resolve(path)
        fun setUrl(url: String): ContainerBuilder = apply { request.put("url", url) }
        fun setTitle(title: String): ContainerBuilder = apply { request.put("title", title) }
        fun setSafeArea(safeArea: Boolean): ContainerBuilder = apply { request.put("safeArea", safeArea) }
        fun show(context: Context) { request.start(context) }
    }
}
