/*
 * Configures an OkHttpClient with connect, read and write timeouts in milliseconds, defaulting to
 * 5000, 15000 and 15000.
 */
package app.image

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * @Description //TODO 获取网络的超时时间
 *
 **/
class TimeoutHttpClient(connectTimeoutInMillis: Long = 5000, readTimeoutInMillis: Long = 15000, writeTimeoutInMillis: Long = 15000) : HttpClientOption {
    /**
     * Each new instance runs a fresh builder; the timeout arguments are used only here.
     */
    init {
        OkHttpClient.Builder().run {
            connectTimeout(connectTimeoutInMillis, TimeUnit.MILLISECONDS)
            readTimeout(readTimeoutInMillis, TimeUnit.MILLISECONDS)
            writeTimeout(writeTimeoutInMillis, TimeUnit.MILLISECONDS)
            build()
        }
    }
}
