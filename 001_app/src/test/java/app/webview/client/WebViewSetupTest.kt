/*
 * Tests, under Robolectric, how WebViewSetup wires an X5 WebView. PageFragment builds the view,
 * binds itself, adds an external-link handler, a chrome client and a page listener, then attaches
 * them, recording what reaches its callbacks in events. Most tests drive the inner
 * android.webkit.WebView's client or chrome client, as Robolectric's shadow holds them, and check
 * started activities, delivered results and recorded events. openPage must add the fragment with
 * commitNow before any test runs, because webView is set only when the view is created.
 */
package app.webview.client

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.mvi.web.JsBridge
import app.web.client.chrome.WebChromeClientBase
import app.web.jsbridge.ExternalLinkInterceptor
import com.evmedex.finance.ShadowFileChooserParams
import com.evmedex.finance.fileChooserParams
import com.evmedex.finance.permissionRequest
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebView
import com.fenlenor.android.widget.webView.WebViewLifecycleObserver
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A page host set up as WebFragment sets up its WebView, in a plain activity. */
class PageFragment : Fragment() {
    /**
     * Set in onCreateView; the tests reach it through inner, so it must be created before they
     * run.
     */
    lateinit var webView: WebView
    /**
     * Tests compare the whole list, so both the order and the count of entries matter.
     */
    val events = mutableListOf<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        webView = WebView(requireContext())
        val bridge = JsBridge { }
        WebViewSetup().run {
            bindFragment(this@PageFragment)
            addUrlHandler(lifecycle, ExternalLinkInterceptor { bridge })
            addChromeClient(object : WebChromeClientBase() {
                override fun onShowCustomView(view: View?, callback: IX5WebChromeClient.CustomViewCallback) {
                    events += "show"
                }

                override fun onHideCustomView() {
                    events += "hide"
                }
            })
            addPageListener(lifecycle, object : PageLoadListener {
                // Only onPageFinished records anything, so a start-then-finish load adds exactly
                // one entry.
                override fun onPageStarted(url: String) {}
                override fun onPageFinished(url: String) {
                    events += "finished $url"
                }

                override fun onError(url: String, errorCode: Int, description: CharSequence) {}
            })
            attachTo(webView)
        }
        return webView
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class WebViewSetupTest {
    private lateinit var activity: FragmentActivity
    private lateinit var page: PageFragment
    /**
     * Casts the X5 view's backing view to the system WebView, whose shadow holds the clients the
     * setup installed; the cast fails if that view is not a system WebView.
     */
    private val inner get() = page.webView.view as android.webkit.WebView
    private val pageClient get() = shadowOf(inner).webViewClient
    private val pageChrome get() = shadowOf(inner).webChromeClient

    @Before
    fun openPage() {
        // Turns off the X5 SDK's request sending and upload before any activity or WebView is
        // created.
        QbSdk.initTbsSettings(hashMapOf<String, Any>(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD to "false"))
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        page = PageFragment()
        // commitNow runs onCreateView at once, so webView is ready when openPage returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
    }

    /**
     * Calls the String overload; true means the app took the navigation over instead of letting
     * the page load it.
     */
    @Suppress("DEPRECATION")
    private fun navigate(url: String) = pageClient.shouldOverrideUrlLoading(inner, url)

    /**
     * Takes the next activity started from the application, or null when none is queued.
     */
    private fun nextStarted() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun linksOutsideThePageOpenOutside() {
        assertTrue(navigate("tel:10086"))
        nextStarted().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("tel:10086", it.dataString) }
        assertTrue(navigate("weixin://dl/scan"))
        assertEquals("weixin://dl/scan", nextStarted().dataString)
        assertTrue(navigate("jsbridge://jsPlugin?q=%7B%22name%22%3A%22none%22%2C%22cb%22%3A%221%22%7D"))
        // https stays in the page, and the null that follows also shows the jsbridge call started
        // no activity.
        assertFalse(navigate("https://example.invalid/next"))
        assertNull(nextStarted())

        pageClient.onPageStarted(inner, "https://example.invalid/", null)
        pageClient.onPageFinished(inner, "https://example.invalid/")
        assertEquals(listOf("finished https://example.invalid/"), page.events)
    }

    @Test
    fun aTelLinkWithNoDialerOnTheDeviceDoesNothing() {
        // With checkActivities on, starting an unresolvable intent throws; the navigation is still
        // taken, and no activity is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(navigate("tel:10086"))
        assertNull(nextStarted())
    }

    @Test
    fun aFailingResourceLeavesItsConnectionToTheNext() {
        val clientPorts = CopyOnWriteArrayList<Int>()
        // Port 0 lets the system pick a free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            clientPorts += ex.remoteAddress.port
            val body = "not found".toByteArray()
            ex.sendResponseHeaders(404, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // Null means the WebView is left to load the resource itself after the 404.
            repeat(2) { assertNull(page.webView.webViewClient.shouldInterceptRequest(page.webView, "http://127.0.0.1:${server.address.port}/gone.css")) }
            assertEquals(2, clientPorts.size)
            assertEquals(1, clientPorts.distinct().size) // one connection: the failed answer was closed
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aViewLeftOutOfThePoolIsDestroyed() {
        // Removing the fragment takes its lifecycle to destroyed, which is when the observer acts
        // on this view.
        page.lifecycle.addObserver(WebViewLifecycleObserver().apply { webView = page.webView })
        activity.supportFragmentManager.beginTransaction().remove(page).commitNow()
        assertTrue(shadowOf(inner).wasDestroyCalled())
    }

    @Test
    fun fileChooserAnswersThePickedUriOrNone() {
        val params = fileChooserParams("image/*")
        val answers = mutableListOf<List<Uri>?>()
        val picked = Uri.parse("content://media/external/images/1")
        // The callback adds the picked list, or null; the shadow parseResult gives one Uri only
        // for RESULT_OK with data.
        assertTrue(pageChrome.onShowFileChooser(inner, { answers += it?.toList() }, params))
        shadowOf(activity).nextStartedActivityForResult.let {
            assertEquals(Intent.ACTION_GET_CONTENT, it.intent.action)
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        // A second chooser after the first was answered; its cancel, with no data, becomes null.
        assertTrue(pageChrome.onShowFileChooser(inner, { answers += it?.toList() }, params))
        shadowOf(activity).nextStartedActivityForResult.let {
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_CANCELED, null)
        }
        assertEquals(listOf(listOf(picked), null), answers)
    }

    @Test
    fun cameraRequestIsAskedThroughPermissionManager() {
        val answers = mutableListOf<String>()
        // The answer hears "grant [...]" or "deny".
        val request = permissionRequest(android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE) { answers += it }
        pageChrome.onPermissionRequest(request)
        val asked = shadowOf(activity).lastRequestedPermission
        // A video capture request asks for both the microphone and the camera, in this order.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // Both are denied, which gives the first answer, "deny".
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        // Once both are granted, the same request is answered with a grant of exactly its
        // resource.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        pageChrome.onPermissionRequest(request)
        assertEquals(listOf("deny", "grant [${android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE}]"), answers)
    }

    @Test
    fun fullScreenVideoReachesTheAddedChromeClient() {
        // Calls the X5 WebView's own chrome client rather than the inner view's shadow.
        page.webView.webChromeClient.onShowCustomView(View(activity), IX5WebChromeClient.CustomViewCallback { })
        page.webView.webChromeClient.onHideCustomView()
        assertEquals(listOf("show", "hide"), page.events)
    }
}
