/*
 * Exercises the bridge's share calls. A system share of text or images opens a chooser, and the
 * intent it wraps is inspected. The wxSession calls and an unknown category are expected to reject
 * with false. answer gives each call a fresh callback id and then replaces that id with "s" in the
 * returned script, so resolved and rejected can compare against one fixed form. The image test
 * serves a PNG from a local HttpServer and also passes a data URL, and both must come back as
 * readable content URIs of the app.
 */
package app.web.jsbridge

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.evmedex.finance.PageDriver
import com.evmedex.finance.RecordingShadowWebView
import com.gzdmrzdb.app.R
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.net.ServerSocket

/** The page's share calls through the bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class SharePluginsTest {
    private val app: Application = PageDriver.startApp()

    private val page by lazy { PageDriver(mapOf("url" to "https://example.invalid/a")).apply { pageFinished() } }
    private var calls = 0

    /** The page calls [name]; returns the script that answers it, once the answer came. */
    private fun answer(name: String, args: JSONObject): String {
        // The ids s1, s2 and so on keep the answers of successive calls within one test apart.
        val cb = "s${++calls}"
        page.call(name, args, cb)
        return page.answerScript(cb).replace(cb, "s")
    }

    private fun resolved(value: String) = "window.jsResolve && window.jsResolve(\"s\", \"$value\");"
    private fun rejected(value: String) = "window.jsReject && window.jsReject(\"s\", \"$value\");"

    private fun sharedIntent(): Intent {
        // The chooser wraps the share intent in EXTRA_INTENT. nextStartedActivity also consumes
        // the started intent, so a later read returns null.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun systemShareOfTextOpensTheShareSheet() {
        val args = JSONObject().put("category", "system").put("contentType", "text").put("title", "T").put("msg", "hello")
        assertEquals(resolved("true"), answer("shareImages", args))
        val intent = sharedIntent()
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("text/plain", intent.type)
        assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun systemShareOfImagesDownloadsThemAndSharesTheirUris() {
        // The app's own logo resource supplies real PNG bytes to serve and compare.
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
            assertEquals(resolved("true"), answer("shareImages", args))
            val intent = sharedIntent()
            assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.action)
            assertEquals("image/*", intent.type)
            assertEquals("look", intent.getStringExtra(Intent.EXTRA_TEXT))
            @Suppress("DEPRECATION")
            val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals(2, uris.size)
            // Each URI's authority must be exactly the package name, and reading it must return
            // the PNG bytes unchanged.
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
    fun weChatSharesWithoutWeChatAnswerFalse() {
        val page = JSONObject().put("category", "wxSession").put("title", "T").put("desc", "D").put("url", "https://example.invalid/p")
        assertEquals(rejected("false"), answer("shareWebPage", page))
        val mini = JSONObject().put("category", "wxSession").put("title", "T").put("webpageUrl", "https://example.invalid/p")
            .put("userName", "gh_0").put("path", "pages/index")
        assertEquals(rejected("false"), answer("shareMiniProgram", mini))
        // a thumbnail that does not load: the default one is sent instead
        val thumb = JSONObject(page.toString()).put("thumbData", "http://localhost:${ServerSocket(0).use { it.localPort }}/t.png")
        assertEquals(rejected("false"), answer("shareWebPage", thumb))
    }

    @Test
    fun unknownCategoryIsRejected() {
        val args = JSONObject().put("category", "qq").put("url", "https://example.invalid/p")
        assertEquals(rejected("false"), answer("shareWebPage", args))
        // No chooser or other activity may be started for a rejected category.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
