/*
 * Collects timeouts, a disk cache location and size, a cache interceptor and a log level, and
 * turns them into an OkHttpClient for loading web resources. Callers change fields or chain the
 * cache and log setters, then call buildClient; later changes do not alter a client that is
 * already built. The per-type cache setters only forward to the cache interceptor and do nothing
 * when it is null.
 */
package app.webview.client

import app.context.AppContext
import app.context.BuildFlags
import app.http.CacheInterceptor
import app.http.LoggingInterceptor
import app.http.LoggingInterceptor.Level
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

class WebCacheConfig {

    /**
     * Defaults are 3 s to connect and 10 s each to read and write, kept in milliseconds and passed
     * on in that unit.
     */
    var connectTimeoutMs: Long = TimeUnit.SECONDS.toMillis(3)
    var readTimeoutMs: Long = TimeUnit.SECONDS.toMillis(10)
    var writeTimeoutMs: Long = TimeUnit.SECONDS.toMillis(10)

    var cacheDir: File? = null
    var cacheSizeBytes: Long = 0
    var cacheInterceptor: CacheInterceptor? = null
    /**
     * Debuggable builds default to BASE logging, all others to NONE.
     */
    var logLevel: Level = if (BuildFlags.isDebuggable) Level.BASE else Level.NONE

    init {
        cacheDir = File(AppContext.getApplication().cacheDir, "webView/request")
        // 20 × 1024 × 1024 = 20,971,520 bytes.
        cacheSizeBytes = 20L * 1024L * 1024L // 默认20M
        // Creating the interceptor here lets the cacheX setters take effect straight after
        // construction.
        cacheInterceptor = CacheInterceptor().setMemoryFraction(0.2f)
    }

    fun buildClient(): OkHttpClient {
        return OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS)
                .also { builder ->
                    if (logLevel != Level.NONE) {
                        // Logging is added before the cache interceptor, so it comes first among
                        // the application interceptors and sees each request before the cache
                        // interceptor does.
                        builder.addInterceptor(LoggingInterceptor(logLevel, maxLineCount = 15))
                    }
                }.also { builder ->
                    val dir = cacheDir
                    val size = cacheSizeBytes
                    // A null directory, or a size of zero or less, turns the OkHttp disk cache
                    // off; the cache interceptor is still added if one is set.
                    if (dir == null || size <= 0) {
                        builder.cache(null)
                    } else {
                        builder.cache(Cache(dir, size))
                    }
                }.also { builder ->
                    cacheInterceptor?.let {
                        builder.addInterceptor(it)
                    }
                }.build()
    }

    fun cacheHtml(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?): WebCacheConfig {
        // Each setter returns this so calls can be chained; maxAge, inMemory and onDisk go
        // straight to the interceptor.
        cacheInterceptor?.cacheHtml(maxAge, inMemory, onDisk)
        return this
    }

    fun cacheCss(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?): WebCacheConfig {
        cacheInterceptor?.cacheCss(maxAge, inMemory, onDisk)
        return this
    }

    fun cacheJavascript(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?): WebCacheConfig {
        cacheInterceptor?.cacheJavascript(maxAge, inMemory, onDisk)
        return this
    }

    fun cacheImages(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?): WebCacheConfig {
        cacheInterceptor?.cacheImages(maxAge, inMemory, onDisk)
        return this
    }

    fun cacheFonts(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?): WebCacheConfig {
        cacheInterceptor?.cacheFonts(maxAge, inMemory, onDisk)
        return this
    }

    fun cacheAudio(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?): WebCacheConfig {
        cacheInterceptor?.cacheAudio(maxAge, inMemory, onDisk)
        return this
    }

    fun cacheVideo(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?): WebCacheConfig {
        cacheInterceptor?.cacheVideo(maxAge, inMemory, onDisk)
        return this
    }

    fun setLogLevel(level: Level): WebCacheConfig {
        this.logLevel = level
        return this
    }

}
