package com.evmedex.finance.view

import app.mvi.web.JsBridge
import com.evmedex.finance.PageDriver
import com.evmedex.finance.RecordingShadowWebView
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class JsBridgeTest {
    @Test
    fun eachPageGetsTheBridgeAndUnknownPluginsResolveNotFound() {
        val page = PageDriver(mapOf("url" to "https://example.invalid/a"))
        page.pageFinished()
        // Finishing the page injects the bridge script, which sets the platform and calls
        // onJsBridgeReady.
        assertTrue(page.scripts.any { "window.jsBridge.platform" in it && "onJsBridgeReady" in it })
        assertTrue(page.call("nope", null, cb = "c7"))
        // An unknown plugin is resolved, not rejected, with a message string.
        assertEquals("window.jsResolve && window.jsResolve(\"c7\", \"jsPlugin nope no found\");", page.scripts.last())
    }

    @Test
    fun pluginAnswersAndFailures() {
        val scripts = mutableListOf<String>()
        val bridge = JsBridge { scripts += it }
        bridge.registerPlugin("echo") { arg, _ -> arg.toString() }
        bridge.registerPlugin("boom") { _, _ -> error("broken") }
        bridge.handleMessage("jsbridge://jsPlugin?q=" + java.net.URLEncoder.encode("""{"name":"echo","args":{"a":1},"cb":"c1"}""", "UTF-8"))
        // The plugin's answer is inlined as raw JSON, not quoted as a string.
        assertEquals("window.jsResolve && window.jsResolve(\"c1\", {\"a\":1});", scripts.last())
        bridge.invokePlugin("boom", null, "c2")
        // A plugin that throws is rejected with the exception's toString.
        assertEquals("window.jsReject && window.jsReject(\"c2\", \"java.lang.IllegalStateException: broken\");", scripts.last())
        val count = scripts.size
        // A blank callback id produces no script at all, so the count is unchanged.
        bridge.invokePlugin("echo", "x", " ")
        assertEquals(count, scripts.size)
        try {
            // The bridge does not catch a malformed q, so JSONException reaches the caller.
            bridge.handleMessage("jsbridge://jsPlugin?q=notjson")
            throw AssertionError("a q that is not JSON throws")
        } catch (expected: JSONException) {
        }
    }

    @Test
    fun pageAnswersAnAppMadeCall() {
        val bridge = JsBridge { }
        var answer: Pair<Boolean, String?>? = null
        val id = bridge.registerCallback { ok, value -> answer = ok to value }
        // success 1 completes the registered callback with ok true and the value.
        bridge.handleMessage("jsbridge://jscallback?q=" + java.net.URLEncoder.encode("""{"id":"$id","success":1,"value":"done"}""", "UTF-8"))
        assertEquals(true to "done", answer)
    }
}
