package app.web.jsbridge

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import com.gzdmrzdb.app.R
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration

/** Job 7: the share plugins as the bridge hands them the page's args. */
@RunWith(RobolectricTestRunner::class)
class SharePluginsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Runs a plugin and waits (main looper and IO threads) for its one answer. */
    private fun answer(plugin: (JSONObject, (Boolean, String) -> Unit) -> Unit, args: JSONObject): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        plugin(args) { ok, value -> result = ok to value }
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return result ?: error("no answer")
    }

    private fun sharedIntent(): Intent {
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun systemShareOfTextOpensTheShareSheet() {
        val args = JSONObject().put("category", "system").put("contentType", "text").put("title", "T").put("msg", "hello")
        assertEquals(true to "true", answer(JsBridgePlugins3::shareImages, args))
        val intent = sharedIntent()
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("text/plain", intent.type)
        assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun systemShareOfImagesDownloadsThemAndSharesTheirUris() {
        val png = app.resources.openRawResource(R.drawable.logo_rectangle).use { it.readBytes() }
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/a.png") { ex ->
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val url = "http://localhost:${server.address.port}/a.png?v=1"
            val inline = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
            val args = JSONObject().put("category", "system").put("contentType", "image").put("msg", "look")
                .put("images", JSONArray().put(url).put(inline))
            assertEquals(true to "true", answer(JsBridgePlugins3::shareImages, args))
            val intent = sharedIntent()
            assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.action)
            assertEquals("image/*", intent.type)
            assertEquals("look", intent.getStringExtra(Intent.EXTRA_TEXT))
            @Suppress("DEPRECATION")
            val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals(2, uris.size)
            uris.forEach { uri ->
                assertEquals("content://${app.packageName}", "${uri.scheme}://${uri.authority}")
                // not closed: closing a provider's stream needs --add-opens java.io under Robolectric
                assertEquals(png.toList(), app.contentResolver.openInputStream(uri)!!.readBytes().toList())
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun weChatShareWithoutWeChatAnswersFalse() {
        val args = JSONObject().put("category", "wxSession").put("title", "T").put("desc", "D").put("url", "https://example.com/p")
        assertEquals(false to "false", answer(JsBridgePlugins::shareWebPage, args))
    }

    @Test
    fun unknownCategoryIsRejected() {
        val args = JSONObject().put("category", "qq").put("url", "https://example.com/p")
        assertEquals(false to "false", answer(JsBridgePlugins::shareWebPage, args))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
