package com.evmedex.finance

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.TextView
import com.evmedex.finance.view.WebActivity
import com.tencent.smtt.sdk.QbSdk
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.net.URLEncoder
import java.time.Duration
import com.tencent.smtt.sdk.WebView as X5WebView

/** This view and the views under it, depth first. */
fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

/** Keeps every script the app evaluates in the page (ShadowWebView keeps only the last). */
@Implements(android.webkit.WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    // Every script in the order it was evaluated, so last() is the newest.
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** The system WebView's parser of a chooser result is not in Robolectric: one picked file, as it reads it. */
@Implements(android.webkit.WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

/** What the system WebView hands onShowFileChooser for the page's `<input type=file accept=...>`. */
fun fileChooserParams(vararg acceptTypes: String) = object : android.webkit.WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf(*acceptTypes)
    override fun isCaptureEnabled() = false
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    // The first accepted type sets the chooser's type; with none accepted, any file may be picked.
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(acceptTypes.firstOrNull() ?: "*/*")
}

/** The page asks for [resources] (camera, microphone); [answer] hears "grant [...]" or "deny". */
fun permissionRequest(vararg resources: String, answer: (String) -> Unit) = object : android.webkit.PermissionRequest() {
    override fun getOrigin() = Uri.parse("https://example.invalid/")
    override fun getResources() = arrayOf(*resources)
    override fun grant(resources: Array<out String>) = answer("grant ${resources.toList()}")
    override fun deny() = answer("deny")
}

/**
 * Plays Android's and the web page's part for the tests and the launcher: starts WebActivity from
 * the manifest's launcher intent and feeds the page's navigations to the WebView's client chain.
 */
class PageDriver(extras: Map<String, Any?> = emptyMap()) {
    val controller: ActivityController<WebActivity>
    val activity: WebActivity get() = controller.get()

    init {
        val app = startApp()
        // FileProvider keeps each authority's roots for the process: drop an earlier test app's folders
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Booleans stay booleans, nulls are left out, and anything else becomes its string.
        extras.forEach { (k, v) ->
            when (v) {
                is Boolean -> intent.putExtra(k, v)
                null -> {}
                else -> intent.putExtra(k, v.toString())
            }
        }
        @Suppress("UNCHECKED_CAST")
        controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<WebActivity>, intent).setup()
        // 300 ms of main-looper time for the work the first load posts.
        idle(300)
    }

    /**
     * Null until the X5 WebView is in the window.
     */
    val webView: X5WebView? get() = activity.window.decorView.allViews().filterIsInstance<X5WebView>().firstOrNull()

    /**
     * The X5 view's inner view is the android.webkit.WebView that the shadows and the client chain
     * sit on.
     */
    val inner: android.webkit.WebView get() = webView!!.view as android.webkit.WebView

    val scripts: List<String> get() = Shadow.extract<ShadowWebView>(inner).let { (it as? RecordingShadowWebView)?.scripts ?: listOfNotNull(it.lastEvaluatedJavascript) }

    val loadedUrl: String? get() = shadowOf(inner).lastLoadedUrl

    /** The page navigates to url: true when the app took the navigation over. */
    @Suppress("DEPRECATION")
    fun navigate(url: String): Boolean = shadowOf(inner).webViewClient.shouldOverrideUrlLoading(inner, url).also { idle() }

    /** The page loads: started, then finished. */
    fun pageFinished(url: String = loadedUrl ?: "") {
        shadowOf(inner).webViewClient.onPageStarted(inner, url, null)
        shadowOf(inner).webViewClient.onPageFinished(inner, url)
        idle()
    }

    /** The page calls a bridge plugin as it does: a navigation to jsbridge://jsPlugin?q=... */
    fun call(name: String, args: Any?, cb: String = "cb1"): Boolean {
        // cb is what picks out the answer, since jsResolve and jsReject get it as their first
        // argument; null args become JSON null.
        val q = JSONObject().put("name", name).put("args", args ?: JSONObject.NULL).put("cb", cb).toString()
        return navigate("jsbridge://jsPlugin?q=" + URLEncoder.encode(q, "UTF-8"))
    }

    /** The script that answers the page's call cb (its jsResolve or jsReject), once it came. */
    fun answerScript(cb: String = "cb1"): String {
        // Waits up to 15 s, idling in 50 ms steps.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            // The quote and comma matter: ("cb1", does not also match ("cb10",.
            scripts.lastOrNull { "(\"$cb\"," in it }?.let { return it }
            idle(50)
        }
        error("no answer to $cb")
    }

    /** The page's answer to its call cb: resolved or not, and the value as JSON reads it. */
    fun answer(cb: String = "cb1"): Pair<Boolean, Any?> = answerScript(cb).let { script ->
        script.startsWith("window.jsResolve") to JSONTokener(script.substringAfter("(\"$cb\", ").removeSuffix(");")).nextValue()
    }

    /**
     * Each call takes the next intent off Robolectric's queue, so a second call returns the one
     * after it.
     */
    fun nextStartedActivity(): Intent? = shadowOf(activity).nextStartedActivity

    fun back() {
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        idle()
    }

    fun texts(): List<String> = activity.window.decorView.allViews().filterIsInstance<TextView>().map { it.text.toString() }

    companion object {
        /** The manifest's App (lazyApplication=ON), started after the X5 settings: no statistics upload or core download from its SDK. */
        fun startApp(): Application {
            // This must run before the application is taken, so the settings are in place when App
            // starts.
            QbSdk.initTbsSettings(hashMapOf<String, Any>(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD to "false"))
            return org.robolectric.RuntimeEnvironment.getApplication()
        }

        fun idle(ms: Long = 200) {
            // At least one 50 ms step, and 200 ms is four; the short sleep gives other threads a
            // moment to post work between steps.
            repeat((ms / 50).toInt().coerceAtLeast(1)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(5)
            }
        }
    }
}
