package com.evmedex.finance

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.evmedex.finance.view.WebActivity
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import lib.core.LogSettings
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import com.tencent.bugly.tbscore.crashreport.CrashReport
import com.tencent.smtt.tbs.bugly.TBSBuglyManager
import java.io.File
import java.io.FileOutputStream
import java.net.URLConnection

/**
 * The start (not a test: the name does not end in Test; RunApp runs it). Launches WebActivity as
 * Android does, prints the screen, writes a PNG, then reads the page's part from standard input,
 * one line at a time:
 *   <url>                 the page navigates there (through the WebView's client chain)
 *   <plugin> [json args]  the page calls a bridge plugin (jsbridge://jsPlugin?q={name,args,cb}; cb1, cb2, ...)
 *   !finish [url]         the page finished loading
 *   !back                 the system back key, on the front screen
 *   !click <what> [#n]    taps the first (n-th) shown clickable view of the showing dialog, else of the
 *                         front screen, whose text, id name or class is <what>
 *   !grant | !deny        the user answers the front screen's pending permission request, or the
 *                         unknown-sources screen (allows installs or not, and goes back)
 *   !pick <file>          the picker that was started answers with that file (a content:// Uri of
 *                         PickedDocuments); on PictureSelector's screen, that screen's selection
 *   !cancel               the started picker is closed without a result
 *   !choose [types]       the page's <input type=file>: onShowFileChooser
 *   !ask <resource...>    the page asks for camera or microphone: onPermissionRequest
 *   !download <url>       the WebView's download listener
 *   !video | !video-end   full-screen video enters, leaves
 *   !resource <url>       the page loads a resource: shouldInterceptRequest
 *   !wait [seconds]       the app works for that long (default 2)
 *   !location <lat> <lng> the device's location is there
 *   !crash [text]         a crash reaches the crash service (its report carries the WebView's extra data)
 *   quit                  ends, as the end of input does (open calls get up to 10 s for their answers)
 * An activity of the app that the app starts is launched as Android does, printed and written as a
 * PNG; lines then act on it, and when it finishes its result goes to the activity that started it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [RecordingShadowWebView::class, ShadowFileChooserParams::class])
class AppScenario {
    /** An open screen of the app, with the activity that started it for a result and its request. */
    private class Screen(val controller: ActivityController<out Activity>, val starter: Activity? = null, val request: Intent? = null)

    private val app = PageDriver.startApp()
    /**
     * A stack of open screens, with the last one in front. The input loop ends when it is empty.
     */
    private val screens = mutableListOf<Screen>()
    /**
     * Fails on an empty stack; callers check screens.isNotEmpty first.
     */
    private val front: Activity get() = screens.last().controller.get()
    /**
     * Dialogs already printed. add answers false for these, so each dialog is printed once.
     */
    private val seenDialogs = mutableSetOf<DialogFragment>()
    private val screenshots = mutableSetOf<String>()
    /**
     * Callback ids still waiting for an answer. An id is removed when a page script carries it.
     */
    private val openCalls = mutableSetOf<String>()
    private var calls = 0
    /**
     * These counts mark what was already printed, so report prints only new scripts, toasts and
     * logs.
     */
    private var scriptsSeen = 0
    private var toastsSeen = 0
    private var logsSeen = 0
    /**
     * The last outside activity started for a result that is not a permission request, with the
     * activity that started it.
     */
    private var picker: Pair<Activity, Intent>? = null
    private var permissions: Pair<Activity, Intent>? = null

    @Test
    fun start() {
        // Read from app.extra.* system properties. safeArea becomes a Boolean, the others stay
        // strings, and a missing one is null.
        val extras = listOf("url", "title", "safeArea").associateWith { key ->
            System.getProperty("app.extra.$key")?.let { if (key == "safeArea") it.toBoolean() else it }
        }
        // Android's part before the app runs: the manifest's normal permissions are granted at install;
        // the media store (where the camera saves), a documents app (behind the system picker) and a
        // browser (for web links) are there
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // Registered with an http/https VIEW filter so that web links resolve to an activity.
        val browser = ComponentName("com.android.browser", "com.android.browser.BrowserActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        Robolectric.setupContentProvider(PickedDocuments::class.java, "test.documents")
        val page = PageDriver(extras)
        // a debuggable run, as a debug build's manifest marks it: Logger's records go to logcat
        LogSettings.apply { isDebug = true; install() }
        // the X5 SDK's part: it loads 002_bugly and initialises it
        TBSBuglyManager.initBugly(app)
        screens += Screen(page.controller)
        // Stops at once if WebActivity finished during its launch.
        if (!show(page.activity)) return
        println("loaded: ${page.loadedUrl}")
        println("cache folders (fileContent reads there): ${app.cacheDir} ${app.externalCacheDir}")
        page.pageFinished()
        report(page)
        println("ready: type a URL, a plugin call (name {json}), !finish, !back, !click, !grant, !deny, !pick <file>, !cancel, " +
            "!choose, !ask, !download, !video, !video-end, !resource, !wait, !location <lat> <lng>, !crash or quit")
        val input = System.`in`.bufferedReader()
        while (screens.isNotEmpty()) {
            // Null at the end of input ends the loop, as quit does.
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            if (line == "quit") break
            println("> $line")
            play(page, line)
            PageDriver.idle(800)
            report(page)
        }
        // Waits up to 10 s, stopping early once every call has an answer.
        if (openCalls.isNotEmpty()) work(page, 10.0) { openCalls.isEmpty() }
        if (openCalls.isNotEmpty()) println("no answer to ${openCalls.joinToString()}")
    }

    @Suppress("DEPRECATION")
    private fun play(page: PageDriver, line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val activity = front
        val chrome = shadowOf(page.inner).webChromeClient
        when {
            // Without a URL, the loaded URL is used, or an empty one if nothing loaded.
            word == "!finish" -> page.pageFinished(rest.ifEmpty { page.loadedUrl ?: "" })
            word == "!back" -> activity.onBackPressed()
            word == "!click" -> {
                val root = showingDialogs().lastOrNull()?.dialog?.window?.decorView ?: activity.window.decorView
                // "OK #2" gives "OK", and the second match is tapped. Without " #", the whole text
                // is matched.
                val what = rest.substringBeforeLast(" #")
                val view = root.allViews().filter { it.isShown && it.isClickable && (what == (it as? TextView)?.text?.toString() || what == idName(it) || what == it.javaClass.simpleName) }
                    .getOrNull((rest.substringAfterLast(" #", "1").toIntOrNull() ?: 1) - 1)
                view?.performClick() ?: println("nothing to click: $rest")
            }
            word == "!grant" || word == "!deny" -> {
                // as the system's permission screen answers: the activity's result for its request; on the
                // unknown-sources screen the user turns the app's switch on (or not) and leaves it, with no result
                if (permissions == null && picker?.second?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(word == "!grant")
                    // Leaving the settings screen gives RESULT_CANCELED; the app has to read the
                    // install switch itself.
                    return answer(picker.also { picker = null }, Activity.RESULT_CANCELED, null)
                }
                val names = permissions?.second?.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
                    ?: return println("no permission request pending")
                // Granted in the shadow before the result arrives, so checks made on the result
                // see the permissions.
                if (word == "!grant") shadowOf(app).grantPermissions(*names)
                val result = if (word == "!grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                // Shaped as the system's permission screen answers: the names, and one result per
                // name, all the same.
                answer(permissions.also { permissions = null }, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
            }
            word == "!pick" -> {
                // A relative path is resolved against the working directory.
                val file = File(rest).absoluteFile.takeIf { it.isFile } ?: return println("no such file: $rest")
                // Guessed from the file name; an unknown extension gives application/octet-stream.
                val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
                if (activity is PictureSelectorSupporterActivity) {
                    // as the screen's selection does: the app's listener gets the picked media, the screen closes
                    val media = LocalMedia.generateLocalMedia(file.path, type).apply { realPath = file.path; fileName = file.name; size = file.length() }
                    // The listener is called before the screen closes. destroy then clears the
                    // selector's state for the next picker.
                    SelectorProviders.getInstance().selectorConfig.onResultCallListener?.onResult(arrayListOf(media))
                    activity.finish()
                    SelectorProviders.getInstance().destroy()
                } else {
                    answer(picker.also { picker = null }, Activity.RESULT_OK, Intent().setData(PickedDocuments.add(file.name, type, file.readBytes())))
                }
            }
            word == "!cancel" -> answer(picker.also { picker = null }, Activity.RESULT_CANCELED, null)
            word == "!choose" -> chrome.onShowFileChooser(page.inner, { println("page's file input got: ${it?.toList()}") },
                fileChooserParams(*rest.split(' ').filter { it.isNotEmpty() }.toTypedArray()))
            word == "!ask" -> chrome.onPermissionRequest(permissionRequest(*rest.split(' ').toTypedArray()) { println("page's permission request: $it") })
            // Sent with an empty user agent, an empty content disposition and a content length of
            // 0.
            word == "!download" -> shadowOf(page.inner).downloadListener.onDownloadStart(rest, "", "",
                URLConnection.guessContentTypeFromName(rest) ?: "application/octet-stream", 0)
            word == "!video" -> chrome.onShowCustomView(View(activity)) { println("video: the app closed the full-screen view") }
            word == "!video-end" -> chrome.onHideCustomView()
            word == "!resource" -> {
                val response = page.webView!!.let { it.webViewClient.shouldInterceptRequest(it, rest) }
                println("resource: " + (response?.let { "${it.statusCode} ${it.mimeType}, ${it.data.use { d -> d.readBytes().size }} bytes" } ?: "left to the WebView"))
            }
            word == "!wait" -> work(page, rest.toDoubleOrNull() ?: 2.0)
            // Needs two numbers after the command.
            word == "!location" -> rest.split(' ').let { (lat, lng) ->
                val manager = app.getSystemService(LocationManager::class.java)
                shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = lat.toDouble()
                    longitude = lng.toDouble()
                    time = System.currentTimeMillis()
                })
            }
            word == "!crash" -> CrashReport.postCatchedException(RuntimeException(rest.ifEmpty { "crash typed on the input" }))
            // Any other word containing a colon is taken as a URL to navigate to.
            word.contains(':') -> println("navigation taken by the app: ${page.navigate(line)}")
            else -> {
                val cb = "cb${++calls}".also { openCalls += it }
                // JSONTokener yields an object, array, string or number. Without arguments, null
                // is passed.
                page.call(word, if (rest.isEmpty()) null else JSONTokener(rest).nextValue(), cb)
            }
        }
        // Shows whether the page's WebView was hidden for the video or shown again after it.
        if (word.startsWith("!video")) println("video: the page's WebView is ${if (page.inner.isShown) "shown" else "hidden"}")
    }

    /** The activity outside the app that was [started] answers the activity that started it. */
    private fun answer(started: Pair<Activity, Intent>?, resultCode: Int, data: Intent?) {
        val (starter, intent) = started ?: return println("no activity started")
        shadowOf(starter).receiveResult(intent, resultCode, data)
    }

    /** Lets the app work for [seconds] of real time (the main looper keeping pace), reporting as it goes. */
    private fun work(page: PageDriver, seconds: Double, done: () -> Boolean = { false }) {
        // Measured in real time, not looper time.
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end && screens.isNotEmpty() && !done()) {
            PageDriver.idle(50)
            Thread.sleep(45)
            report(page)
        }
    }

    private fun report(page: PageDriver) {
        val logs = ShadowLog.getLogs()
        logs.drop(logsSeen).forEach { println("log ${it.tag}: ${it.msg}") }
        logsSeen = logs.size
        val scripts = page.scripts
        scripts.drop(scriptsSeen).forEach { script ->
            println("page script: ${script.lines().joinToString(" ") { l -> l.trim() }}")
            // The answer script's first argument is the callback id: a script holding ("cb3",
            // answers cb3.
            Regex("\\(\"(cb\\d+)\",").find(script)?.let { openCalls -= it.groupValues[1] }
        }
        scriptsSeen = scripts.size
        while (screens.isNotEmpty()) {
            // Loops until the front screen started nothing more. A screen opened here becomes the
            // front and is checked in turn.
            val started = shadowOf(front).nextStartedActivityForResult ?: break
            val intent = started.intent
            // Only the app's own activities are launched. Others are kept as the pending
            // permission request or picker, replacing any earlier one.
            val component = intent.component?.takeIf { it.packageName == app.packageName }
            if (component == null) {
                if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) permissions = front to intent else picker = front to intent
                println("activity started: $intent${extras(intent)}")
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.className) as Class<Activity>
            // A negative request code means no result is expected, so the request is not kept and
            // no result is delivered.
            val screen = Screen(Robolectric.buildActivity(type, intent).setup(), front, intent.takeIf { started.requestCode >= 0 })
            screens += screen
            // Lets the new screen settle before it is printed and drawn.
            PageDriver.idle(300)
            show(screen.controller.get())
        }
        screens.filter { it.controller.get().isFinishing }.forEach { screen ->
            val activity = screen.controller.get()
            val resultCode = shadowOf(activity).resultCode
            val result = shadowOf(activity).resultIntent
            println("=== ${name(activity)} finished: result code $resultCode${extras(result)} ===")
            screens -= screen
            // The screen is taken down before its result goes to the starter, which may then start
            // another screen.
            screen.controller.pause().stop().destroy()
            screen.request?.let { shadowOf(screen.starter!!).receiveResult(it, resultCode, result) }
        }
        val toasts = ShadowToast.shownToastCount()
        // Only the latest toast is printed, even if several were shown since the last report.
        if (toasts > toastsSeen) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toastsSeen = toasts
        // add is also the filter, so only dialogs not seen before pass.
        showingDialogs().filter { seenDialogs.add(it) }.forEach {
            val root = it.dialog!!.window!!.decorView
            println("dialog ${it.javaClass.simpleName}: ${root.allViews().filterIsInstance<TextView>().map { t -> t.text.toString() }}")
            println("screenshot: ${screenshot(root, it.javaClass.simpleName)}")
        }
    }

    /** Prints a screen that opened (its view tree) and writes its PNG; false when it finished at once. */
    private fun show(activity: Activity): Boolean {
        println("=== ${name(activity)} started${if (activity.isFinishing) " and finished" else ""} ===")
        if (activity.isFinishing) return false
        print(dump(activity.window.decorView))
        println("screenshot: ${screenshot(activity.window.decorView, name(activity))}")
        return true
    }

    private fun extras(intent: Intent?) = intent?.extras?.let { e ->
        " " + e.keySet().associateWith { @Suppress("DEPRECATION") e.get(it).let { v -> if (v is Array<*>) v.toList() else v } }
    } ?: ""

    /** The activity's class, named from WebActivity's package (WebActivity, camera.CameraActivity, ...). */
    private fun name(activity: Activity) = activity.javaClass.name.removePrefix(WebActivity::class.java.`package`!!.name + ".")

    private fun showingDialogs(): List<DialogFragment> =
        screens.flatMap { dialogs((it.controller.get() as? FragmentActivity ?: return@flatMap emptyList()).supportFragmentManager) }
            .filter { it.dialog?.isShowing == true }

    private fun dialogs(fm: FragmentManager): List<DialogFragment> =
        fm.fragments.flatMap { listOfNotNull(it as? DialogFragment) + dialogs(it.childFragmentManager) }

    private fun idName(view: View): String? =
        if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null

    private fun dump(view: View, depth: Int = 0): String {
        val id = idName(view)?.let { "#$it" } ?: ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString("") { dump(g.getChildAt(it), depth + 1) } } ?: ""
        return "  ".repeat(depth) + view.javaClass.simpleName + id + text + " [${view.width}x${view.height}]\n" + children
    }

    /** Writes target/screenshots/<name>.png (<name>-2.png, ... when that name was written before in this run). */
    private fun screenshot(root: View, name: String): String {
        // Takes the first unused path: WebActivity.png, then WebActivity-2.png and so on.
        val file = generateSequence(1) { it + 1 }.map { File("target/screenshots/$name${if (it > 1) "-$it" else ""}.png") }.first { screenshots.add(it.path) }
        // The view must be laid out, since createBitmap rejects a zero width or height.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }
}
