/*
 * Drives the app's upgrade check end to end. Each test writes a release into StubApiServer's
 * release folder, opens a page, has it call the checkUp plugin, and reads the bridge's answer
 * script. A versionCode above the build's brings up an UpgradeDialog whose upgrade button starts
 * the download, and the answer reports SUCCESS, ERROR or NO_NEW. UpdateHelper is shared by the
 * whole process and the release folder by all tests, so setUp resets the helper and each test
 * writes its own release.
 */
package com.evmedex.finance.view

import android.content.Intent
import android.os.Looper
import android.os.Process
import android.widget.TextView
import app.context.BuildFlags
import app.helper.UpdateHelper
import app.upgrade.dialog.UpgradeDialog
import com.evmedex.finance.PageDriver
import com.evmedex.finance.allViews
import com.evmedex.finance.RecordingShadowWebView
import com.evmedex.finance.StubApiServer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlin.random.Random

/** The page's checkUp: the upgrade check against the stand-in API server, its dialog, download and install. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class UpgradeTest {

    @Before
    fun setUp() {
        PageDriver.startApp() // AppContext is this test's app
        StubApiServer.start()
        // UpdateHelper is one per process, and a check that found the server leaves it marked as showing
        UpdateHelper.resetChecking()
    }

    /**
     * Polls value for up to 15 s. Each round advances the main looper by 50 ms so that posted UI
     * work runs, then sleeps 20 ms so the server and background threads can progress. Returns the
     * first non-null value, or fails with "timed out".
     */
    private fun <T : Any> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }

    /** WebActivity with its page loaded: the bridge is in place. */
    private fun openPage() = PageDriver(mapOf("url" to "https://example.invalid/")).apply { pageFinished() }

    @Test
    fun aNewerReleaseIsShownDownloadedWithProgressAndHandedToTheInstaller() {
        // Random bytes let the installed copy be compared byte for byte below.
        val apk = Random.nextBytes(300_000)
        // A versionCode one above the build's makes the release newer. Elsewhere an equal
        // versionCode leads to NO_NEW.
        StubApiServer.publish("9.9.9", BuildFlags.versionCode + 1, "修复已知问题", apk)
        val page = openPage()
        // The flow ends in the install intent checked below, so the package manager is set to
        // allow install requests.
        shadowOf(page.activity.packageManager).setCanRequestPackageInstalls(true)
        page.call("checkUp", JSONObject().put("force", false))

        // The dialog appears only after the network check, so the test waits until its fragment
        // has a view.
        val dialog = await { page.activity.supportFragmentManager.fragments.filterIsInstance<UpgradeDialog>().firstOrNull()?.view }
        val labels = dialog.allViews().filterIsInstance<TextView>()
        assertTrue(labels.any { it.text.endsWith("9.9.9") } && labels.any { it.text == "修复已知问题" })
        labels.first { it.text == "立即升级" }.performClick()

        val script = page.answerScript()
        assertTrue(script, script.startsWith("window.jsResolve") && "\"status\":\"SUCCESS\"" in script)
        // By the time the answer arrives, the progress label shows the full 100%.
        assertEquals("已下载:100%", labels.first { it.text.startsWith("已下载") }.text.toString())
        val intent = page.nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The intent's data URI must resolve through the content resolver to exactly the published
        // bytes.
        assertArrayEquals(apk, page.activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun aForcedUpgradeWhoseDownloadFailsEndsTheApp() {
        // a release whose APK is not there: its download answers 404
        File(StubApiServer.releaseDir, "release.properties").writeText("versionName=9.9.9\nversionCode=${BuildFlags.versionCode + 1}\napk=gone.apk\n")
        val page = openPage()
        // force is passed as a plain boolean here, not as the JSON object used in the first test.
        page.call("checkUp", true)
        val dialog = await { page.activity.supportFragmentManager.fragments.filterIsInstance<UpgradeDialog>().firstOrNull()?.view }
        dialog.allViews().filterIsInstance<TextView>().first { it.text == "立即升级" }.performClick()

        val script = page.answerScript()
        assertTrue(script, script.startsWith("window.jsReject") && "\"status\":\"ERROR\",\"msg\":\"下载失败\"" in script)
        // A forced upgrade whose download fails kills the process, and ShadowProcess records the
        // kill.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun noNewerReleaseIsRejectedAsNoNew() {
        StubApiServer.publish("1.0.0", BuildFlags.versionCode, "", byteArrayOf(1))
        val page = openPage()
        page.call("checkUp", true)
        val script = page.answerScript()
        assertTrue(script, script.startsWith("window.jsReject") && "\"status\":\"NO_NEW\",\"msg\":\"无更新\"" in script)
    }

    /** A sandbox of its own (app.config instrumented), so that AppConfig takes the address of a closed port. */
    @Test
    @Config(instrumentedPackages = ["app.config"])
    fun aServerThatIsDownIsANetworkError() {
        val saved = System.getProperty("app.baseUrl")
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there. The
        // finally block restores the address for later tests in this JVM.
        System.setProperty("app.baseUrl", "http://localhost:${ServerSocket(0).use { it.localPort }}/")
        try {
            val page = openPage()
            page.call("checkUp", null)
            val script = page.answerScript()
            assertTrue(script, script.startsWith("window.jsReject") && "\"status\":\"ERROR\",\"msg\":\"网络异常,请稍后重试\"" in script)
        } finally {
            System.setProperty("app.baseUrl", saved)
        }
    }

    @Test
    fun aCheckWhileOneRunsIsRefused() {
        StubApiServer.publish("1.0.0", BuildFlags.versionCode, "", byteArrayOf(1))
        openPage()
        val answers = mutableListOf<JSONObject>()
        // The second check is made while the first is still pending. It is refused at once, so its
        // answer comes before the first one finishes.
        UpdateHelper.checkUp { ok, json -> assertFalse(ok); answers += json }
        UpdateHelper.checkUp { ok, json -> assertFalse(ok); answers += json }
        assertEquals("检查中", answers.single().getString("msg"))
        // The first check then completes as NO_NEW, because the published versionCode equals the
        // build's.
        assertEquals("NO_NEW", await { answers.getOrNull(1) }.getString("status"))
    }
}
