/*
 * Builds and runs OkHttp requests from one shared client with a 3-second connect timeout and
 * 5-second read and write timeouts. newRequest hands out a RequestBuilder for a URL. build turns
 * its method code, params, headers, body and cache control into a Request, and await picks a
 * client and starts a new call with that request. Params go into the query string for method 0 and
 * otherwise become the body through buildRequestBody, which chooses multipart or URL-encoded form
 * by the value types.
 */
package app.http

import android.net.Uri
import okhttp3.CacheControl
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.ByteString
import java.io.File
import java.net.URLConnection
import java.util.concurrent.TimeUnit

/**
 * 网络工具类
 */
object HttpHelper {

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Always starts with method code 0, which build treats as GET and uses to put params into the
     * query string.
     */
    fun newRequest(baseUrl: String): RequestBuilder = RequestBuilder(client, baseUrl, 0)

    /**
     * 构建请求体
     */
    private fun buildRequestBody(params: Collection<Pair<String, Any>>): RequestBody {

        // 是否包含文件
        val isMultipart: Boolean = params.any {
            // One File, RequestBody, ByteArray or ByteString among the values switches the whole
            // body to multipart; otherwise every value is sent as text.
            it.second is File ||
                    it.second is RequestBody ||
                    it.second is ByteArray ||
                    it.second is ByteString
        }

        if (isMultipart) {
            val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            // Each param is first mapped to (name, filename, value). A File gets a MIME type
            // looked up from its file name, falling back to application/octet-stream, so
            // File("a.png") under "f" becomes part f with filename a.png. Raw bytes get
            // octet-stream and no filename.
            params.map {
                val name = it.first
                return@map when (val v = it.second) {
                    is File -> {
                        val filename = v.name
                        val mimeType = URLConnection.getFileNameMap().getContentTypeFor(filename)
                            ?: "application/octet-stream"
                        Triple(name, filename, v.asRequestBody(mimeType.toMediaTypeOrNull()))
                    }
                    is ByteArray -> {
                        Triple(name, null, v.toRequestBody("application/octet-stream".toMediaTypeOrNull(), 0, v.size))
                    }
                    is ByteString -> {
                        Triple(name, null, v.toRequestBody("application/octet-stream".toMediaTypeOrNull()))
                    }
                    else -> {
                        Triple(name, null, v)
                    }
                }
            }.forEach {
                val name = it.first
                val filename = it.second
                val value = it.third
                // A RequestBody with a blank name is added as a bare part with no form-data name;
                // any other value is sent as its toString() text.
                if (value is RequestBody) {
                    if (name.isBlank()) {
                        bodyBuilder.addPart(value)
                    } else {
                        bodyBuilder.addFormDataPart(name, filename, value)
                    }
                } else {
                    bodyBuilder.addFormDataPart(name, value.toString())
                }
            }
            return bodyBuilder.build()
        } else {
            val bodyBuilder = FormBody.Builder()
            params.forEach {
                // addEncoded treats names and values as already percent-encoded, so callers must
                // encode reserved characters themselves.
                bodyBuilder.addEncoded(it.first, it.second.toString())
            }
            return bodyBuilder.build()
        }
    }


    class RequestBuilder(client: OkHttpClient, private val baseUrl: String, private val method: Int) {

        private var url: String = baseUrl

        private var body: RequestBody? = null

        private var connectTimeoutMs: Long = 0
        private var readTimeoutMs: Long = 0
        private var writeTimeoutMs: Long = 0

        private val headers: MutableMap<String, String> = mutableMapOf()
        private val params: MutableList<Pair<String, Any>> = mutableListOf()

        private var cacheControl: CacheControl? = null

        fun build(): Request {

            // For method 0 the params are appended as query parameters with toString() values, so
            // ("page", 2) on /list gives /list?page=2; other methods keep the URL as it is.
            val url: String = when (method) {
                0 -> {
                    Uri.parse(this.url).buildUpon().apply {
                        params.forEach {
                            appendQueryParameter(it.first, it.second.toString())
                        }
                    }.build()
                }
                else -> url
            }.toString()

            // An explicitly set body wins. Otherwise non-empty params become a form or multipart
            // body, which is built for every method but only attached by the methods that take a
            // body.
            val body: RequestBody? = body ?: run {
                if (params.isEmpty()) {
                    null
                } else {
                    buildRequestBody(params)
                }
            }

            // 构建Request
            return Request.Builder()
                .url(url)
                .also { builder ->
                    when (method) {
                        0 -> builder.get()
                        // POST, PUT and PATCH require a body and throw NullPointerException
                        // without one, while DELETE (4) accepts null; a code outside 0–5 leaves
                        // Request.Builder on its default GET.
                        1 -> builder.post(body ?: throw NullPointerException("RequestBody == null"))
                        2 -> builder.put(body ?: throw NullPointerException("RequestBody == null"))
                        3 -> builder.head()
                        4 -> builder.delete(body)
                        5 -> builder.patch(body ?: throw NullPointerException("RequestBody == null"))
                    }
                    headers.forEach { (name, value) ->
                        builder.addHeader(name, value)
                    }

                    cacheControl?.let {
                        builder.cacheControl(it)
                    }
                }.build()
        }

        /**
         * The shared client is reused when no timeout was set or when all three equal the client's
         * own; otherwise a derived client is built. For example, readTimeout(10, SECONDS) alone
         * gives connect 3000 ms, read 10000 ms and write 5000 ms. Negative values also fall back,
         * since only values above zero are taken.
         */
        suspend fun await(): Response {
            // 获取okhttp客户端
            val http = if ((connectTimeoutMs <= 0 && readTimeoutMs <= 0 && writeTimeoutMs <= 0) ||
                (connectTimeoutMs == client.connectTimeoutMillis.toLong() &&
                        readTimeoutMs == client.readTimeoutMillis.toLong() &&
                        writeTimeoutMs == client.writeTimeoutMillis.toLong())
            ) {
                // client here resolves to HttpHelper's shared client, because the constructor
                // parameter of the same name is not kept as a property.
                client
            } else {
                // A timeout left unset (0) keeps the client's own value.
                client.newBuilder()
                    .connectTimeout(connectTimeoutMs.takeIf { it > 0 } ?: client.connectTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeoutMs.takeIf { it > 0 } ?: client.readTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
                    .writeTimeout(writeTimeoutMs.takeIf { it > 0 } ?: client.writeTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
                    .build()
            }

            return http.newCall(build()).await()
        }

        fun connectTimeout(timeout: Long, unit: TimeUnit): RequestBuilder {
            // Converted to milliseconds at once; a value that rounds down to 0, such as 500
            // microseconds, counts as unset.
            connectTimeoutMs = unit.toMillis(timeout)
            return this
        }

        fun readTimeout(timeout: Long, unit: TimeUnit): RequestBuilder {
            readTimeoutMs = unit.toMillis(timeout)
            return this
        }

        fun writeTimeout(timeout: Long, unit: TimeUnit): RequestBuilder {
            writeTimeoutMs = unit.toMillis(timeout)
            return this
        }
    }
}
