package com.evmedex.finance

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import lib.core.LogSettings
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import com.tencent.bugly.tbscore.crashreport.CrashReport
import com.tencent.smtt.tbs.bugly.TBSBuglyManager
import java.io.File
import java.io.FileOutputStream

/**
 * The start (not a test: the name does not end in Test; RunApp runs it). Launches WebActivity as
 * Android does, prints the screen, writes a PNG, then reads the page's part from standard input,
 * one line at a time:
 *   <url>                 the page navigates there (through the WebView's client chain)
 *   <plugin> [json args]  the page calls a bridge plugin (jsbridge://jsPlugin?q={name,args,cb})
 *   !finish [url]         the page finished loading
 *   !back                 the system back key
 *   !grant | !deny        the user answers the pending permission request
 *   !pick <file>          the started activity (a picker) answers with that file
 *   !cancel               the started activity is closed without a result
 *   !location <lat> <lng> the device's location is there
 *   !crash [text]         a crash reaches the crash service (its report carries the WebView's extra data)
 *   quit                  ends
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [RecordingShadowWebView::class])
class AppScenario {
    private val seenDialogs = mutableSetOf<DialogFragment>()
    private var scriptsSeen = 0
    private var toastsSeen = 0
    private var logsSeen = 0
    private var lastStarted: Intent? = null

    @Test
    fun start() {
        val extras = listOf("url", "title", "safeArea").associateWith { key ->
            System.getProperty("app.extra.$key")?.let { if (key == "safeArea") it.toBoolean() else it }
        }
        val page = PageDriver(extras)
        // a debuggable run, as a debug build's manifest marks it: Logger's records go to logcat
        LogSettings.apply { isDebug = true; install() }
        // the X5 SDK's part: it loads 002_bugly and initialises it
        TBSBuglyManager.initBugly(RuntimeEnvironment.getApplication())
        val activity = page.activity
        println("=== ${activity.javaClass.simpleName} started${if (activity.isFinishing) " and finished" else ""} ===")
        if (activity.isFinishing) return
        print(dump(activity.window.decorView))
        println("loaded: ${page.loadedUrl}")
        println("screenshot: ${screenshot(activity, File("target/screenshots/WebActivity.png")).absolutePath}")
        page.pageFinished()
        report(page)
        println("ready: type a URL, a plugin call (name {json}), !finish, !back, !grant, !deny, !pick <file>, !cancel, !location <lat> <lng>, !crash or quit")
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            if (line == "quit") break
            println("> $line")
            play(page, line)
            PageDriver.idle(800)
            report(page)
        }
    }

    private fun play(page: PageDriver, line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val activity = page.activity
        when {
            word == "!finish" -> page.pageFinished(rest.ifEmpty { page.loadedUrl ?: "" })
            word == "!back" -> page.back()
            word == "!grant" || word == "!deny" -> {
                val request = shadowOf(activity).lastRequestedPermission ?: return println("no permission request pending")
                if (word == "!grant") shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
                val result = if (word == "!grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
            }
            word == "!pick" || word == "!cancel" -> {
                val started = lastStarted ?: return println("no activity started")
                val data = if (word == "!pick") Intent().setData(Uri.fromFile(File(rest).absoluteFile)) else null
                shadowOf(activity).receiveResult(started, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
            }
            word == "!location" -> rest.split(' ').let { (lat, lng) ->
                val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
                shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = lat.toDouble()
                    longitude = lng.toDouble()
                    time = System.currentTimeMillis()
                })
            }
            word == "!crash" -> CrashReport.postCatchedException(RuntimeException(rest.ifEmpty { "crash typed on the input" }))
            word.contains(':') -> println("navigation taken by the app: ${page.navigate(line)}")
            else -> page.call(word, if (rest.isEmpty()) null else JSONTokener(rest).nextValue())
        }
    }

    private fun report(page: PageDriver) {
        val logs = ShadowLog.getLogs()
        logs.drop(logsSeen).forEach { println("log ${it.tag}: ${it.msg}") }
        logsSeen = logs.size
        val scripts = page.scripts
        scripts.drop(scriptsSeen).forEach { println("page script: ${it.lines().joinToString(" ") { l -> l.trim() }}") }
        scriptsSeen = scripts.size
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            lastStarted = intent
            println("activity started: $intent ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) } ?: ""}")
        }
        val toasts = ShadowToast.shownToastCount()
        if (toasts > toastsSeen) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toastsSeen = toasts
        dialogs(page.activity.supportFragmentManager).filter { it.dialog?.isShowing == true && seenDialogs.add(it) }.forEach {
            println("dialog ${it.javaClass.simpleName}: ${it.dialog?.window?.decorView?.let(::texts)}")
        }
    }

    private fun dialogs(fm: FragmentManager): List<DialogFragment> =
        fm.fragments.flatMap { listOfNotNull(it as? DialogFragment) + dialogs(it.childFragmentManager) }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun dump(view: View, depth: Int = 0): String {
        val id = if (view.id != View.NO_ID) runCatching { "#" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString("") { dump(g.getChildAt(it), depth + 1) } } ?: ""
        return "  ".repeat(depth) + view.javaClass.simpleName + id + text + " [${view.width}x${view.height}]\n" + children
    }

    private fun screenshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
