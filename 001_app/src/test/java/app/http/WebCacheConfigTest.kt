/*
 * Tests WebCacheConfig's OkHttp client and the logging interceptor against an in-process
 * HttpServer on a loopback port. Each test gets a fresh server whose /page handler counts hits and
 * serves a fixed HTML body. The hit count therefore shows whether a request reached the network or
 * was answered from a cache. During a test Logger writes into a list, and afterwards it is
 * restored to logcat. Records may arrive after a call returns, so awaitRecords polls for them.
 */
package app.http

import android.app.Application
import app.context.AppContext
import app.log.Logger
import app.log.logcat
import app.webview.client.WebCacheConfig
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

/** WebCacheConfig's client against a local server: the cache and logging interceptors at work. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebCacheConfigTest {
    private val hits = AtomicInteger()
    /**
     * Each entry holds the lines of one log record. The list is synchronized because records may
     * be added from another thread while awaitRecords reads it.
     */
    private val records = Collections.synchronizedList(mutableListOf<List<String>>())
    private lateinit var server: HttpServer
    private val url get() = "http://127.0.0.1:${server.address.port}/page"

    @Before
    fun start() {
        AppContext.init(RuntimeEnvironment.getApplication())
        // Port 0 lets the system pick a free port, which url reads back from server.address.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/page") { exchange ->
            hits.incrementAndGet()
            val body = "<p>hello</p>".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The sink lambda collects each record's lines into records instead of sending them to
        // logcat.
        Logger.configure(true, false) { _, _, lines -> records += lines.toList() }
    }

    @After
    fun stop() {
        server.stop(0)
        Logger.configure(Logger.isDebuggable, true, ::logcat)
    }

    private fun get(client: OkHttpClient, vararg headers: Pair<String, String>) =
        client.newCall(Request.Builder().url(url).apply { headers.forEach { header(it.first, it.second) } }.build())
            .execute().use { it.body!!.string() }

    private fun awaitRecords(count: Int): List<String> {
        val deadline = System.currentTimeMillis() + 5000
        while (records.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // Iterating a synchronized list needs its lock, so flattening happens inside it. If five
        // seconds pass, whatever has arrived is returned and the count assertions fail.
        return synchronized(records) { records.flatten() }
    }

    @Test
    fun aSecondRequestIsServedFromTheMemoryCacheAndBothAreLogged() {
        val config = WebCacheConfig().setLogLevel(LoggingInterceptor.Level.BODY).cacheHtml(60, true, false)
        config.cacheInterceptor!!.debug = true
        val client = config.buildClient()
        assertEquals("<p>hello</p>", get(client))
        assertEquals("<p>hello</p>", get(client))
        // A single hit proves that the second response came from the cache, not the server.
        assertEquals(1, hits.get())
        // two network records, two from the cache interceptor (network, then memory)
        val lines = awaitRecords(4)
        assertEquals(2, lines.count { "发送请求 GET $url" in it })
        assertEquals(2, lines.count { "收到响应 $url (200)" in it })
        assertTrue(lines.any { "从内存缓存中获取数据" in it })
    }

    @Test
    fun aPageVaryingInLowercaseIsFetchedAgainForAnotherLanguage() {
        val client = WebCacheConfig().cacheHtml(60, true, false).buildClient().newBuilder()
            // the server names Vary in lowercase, as every HTTP/2 response does
            .addNetworkInterceptor { it.proceed(it.request()).newBuilder().header("vary", "Accept-Language").build() }
            .build()
        get(client, "Accept-Language" to "en")
        get(client, "Accept-Language" to "fr")
        // Two hits show that the lowercase vary header still keeps the cached "en" page from
        // answering the "fr" request.
        assertEquals(2, hits.get())
    }

    @Test
    fun aStaleDiskHitIsClosedBeforeThePageIsFetchedAgain() {
        val config = WebCacheConfig().cacheHtml(60, false, true)
        val client = config.buildClient()
        get(client)
        get(client, "Cache-Control" to "max-age=0") // a reload
        assertEquals(2, hits.get())
        // of the disk cache's files, only its journal is still open
        val open = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
        assertEquals(emptyList<String>(), open.filter { it.startsWith(config.cacheDir!!.canonicalPath) && "journal" !in it })
    }

    @Test
    fun tracingAddsTheCallsTimeline() {
        val client = OkHttpClient.Builder()
            .eventListenerFactory(TimingFactory.instance)
            .addInterceptor(LoggingInterceptor(LoggingInterceptor.Level.BASE, traceEnabled = true))
            .build()
        get(client)
        val lines = awaitRecords(1)
        // Tracing must add a Total line carrying a millisecond figure, alongside the Response Body
        // line.
        assertTrue(lines.any { it.startsWith("║ Total") && "ms" in it })
        assertTrue(lines.any { it.startsWith("║ Response Body") })
    }
}
