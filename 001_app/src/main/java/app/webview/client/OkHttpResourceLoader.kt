/*
 * Fetches a resource with a plain GET through the given OkHttpClient, copying the page's request
 * headers. A successful reply is wrapped as a WebResourceResponse that streams its body to the web
 * view. Unsuccessful replies, missing bodies and exceptions all give null.
 */
package app.webview.client

import android.os.Build
import app.log.Logger
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 用 OkHttp 加载资源请求
 */
class OkHttpResourceLoader(private val client: OkHttpClient) : ResourceInterceptor {

    override fun loadResource(url: String, requestHeaders: Map<String, String>): WebResourceResponse? {
        return try {
            val req = Request.Builder()
                .get().url(url)
                .let { builder ->
                    requestHeaders.forEach {
                        builder.addHeader(it.key, it.value)
                    }
                    builder
                }.build()

            // Unsuccessful replies are closed at once; successful ones stay open because their
            // body stream is passed on to the web view.
            client.newCall(req).execute().takeIf { resp ->
                resp.isSuccessful.also { if (!it) resp.close() }
            }?.let { resp ->
                val body = resp.body ?: return null
                val type = body.contentType()
                // Without a content type the MIME type is empty; a type such as "text/css" with no
                // charset yields "text/css" and "UTF-8".
                val mimeType = if (type == null) "" else type.type + "/" + type.subtype
                val encoding = type?.charset(Charsets.UTF_8)?.toString() ?: "UTF-8"
                WebResourceResponse(
                    mimeType,
                    encoding,
                    body.byteStream()
                ).also { w ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        w.setStatusCodeAndReasonPhrase(resp.code, resp.message.takeIf { it.isNotBlank() } ?: "OK")
                        // toMap keeps a single value per header name, the last one, so repeated
                        // headers collapse.
                        w.responseHeaders = resp.headers.toMap()
                    }
                }
            }
        } catch (ex: Exception) {
            // Any exception, including network errors and timeouts from execute, is logged with
            // the URL and turns into null.
            Logger.logThrowable(ex, url)
            null
        }
    }
}
