/*
 * Opens WebActivity through PageDriver with url and title extras and inspects the result. Tests
 * cover which URL the WebView loads, its file-access setting, the title bar and back handling,
 * downloads and visibility. RecordingShadowWebView replaces the WebView, and Robolectric shadows
 * supply history, package resolution and started activities.
 */
package com.evmedex.finance.view

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import app.config.AppConfig
import app.storage.TokenStore
import com.evmedex.finance.view.web.WebFragment
import com.evmedex.finance.PageDriver
import com.evmedex.finance.RecordingShadowWebView
import com.evmedex.finance.allViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class WebActivityTest {
    @Test
    fun opensTheUrlWithTheStoredTokenOnTheAppsOwnHostOnly() {
        PageDriver.startApp() // AppContext is this test's app
        TokenStore.token.setValue("t1")
        // The URL sits on the app's own backup host, which is the only kind that gets the token.
        val own = AppConfig.getBackupUrl().trimEnd('/') + "/page"
        val page = PageDriver(mapOf("url" to "$own?a=1"))
        // On the own host the token becomes the first query parameter, ahead of the existing ones.
        // A foreign URL is loaded unchanged, without the token.
        assertEquals("$own?token=t1&a=1", page.loadedUrl)
        assertFalse(page.activity.isFinishing)
        assertEquals("https://example.invalid/page?a=1", PageDriver(mapOf("url" to "https://example.invalid/page?a=1")).loadedUrl)
    }

    @Test
    fun aFilePageGetsNoUniversalAccess() {
        val page = PageDriver(mapOf("url" to "file:///android_asset/index.html"))
        // A page loaded from a file URL must not let its scripts read other origins.
        assertFalse(page.inner.settings.allowUniversalAccessFromFileURLs)
    }

    @Test
    fun withoutUrlOpensTheBackupUrl() {
        val page = PageDriver()
        // With no url extra the backup URL is loaded, with the token appended as its first query
        // parameter.
        assertTrue(page.loadedUrl!!.startsWith(AppConfig.getBackupUrl() + "?token="))
    }

    @Test
    fun blankUrlClosesTheActivity() {
        // A url made only of whitespace finishes the activity instead of loading.
        assertTrue(PageDriver(mapOf("url" to " ")).activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun titleBarBacksThroughHistoryThenLeaves() {
        val page = PageDriver(mapOf("url" to "https://example.invalid/a", "title" to "Loans"))
        // AppConfig.Dimens' title size, 18 units of the 375-wide design, on this 720-px-wide screen
        assertEquals(720 / 375f * 18, page.activity.window.decorView.allViews().filterIsInstance<TextView>().first { it.text == "Loans" }.textSize, 0.1f)
        // Two history entries give the WebView a page to go back to.
        shadowOf(page.inner).pushEntryToHistory("https://example.invalid/a")
        shadowOf(page.inner).pushEntryToHistory("https://example.invalid/b")
        val backIcon = page.activity.window.decorView.allViews().filterIsInstance<ImageView>().first()
        // While history remains, the back icon goes back in the WebView instead of closing the
        // activity.
        backIcon.performClick()
        assertEquals(1, shadowOf(page.inner).goBackInvocations)
        assertFalse(page.activity.isFinishing)
        // Once history is used up, a further back finishes the activity.
        page.back()
        page.back()
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun aDownloadLinkIsHandedToTheSystem() {
        val page = PageDriver(mapOf("url" to "https://example.invalid/a"))
        val file = "https://example.invalid/f.apk"
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "browser.Main" } }
        // Registering an activity that can view the link lets the ACTION_VIEW intent resolve.
        shadowOf(page.activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(file)), browser)
        // Fires the WebView's download listener as the engine would for a file link.
        shadowOf(page.inner).downloadListener.onDownloadStart(file, "", "", "application/octet-stream", 10)
        val intent = page.nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(file, intent.dataString)
    }

    @Test
    fun noTitleNoTitleBar() {
        val page = PageDriver(mapOf("url" to "https://example.invalid/a"))
        // Without a title extra the activity shows no non-blank text.
        assertTrue(page.texts().none { it.isNotBlank() })
    }

    /** Android resumes the activity before its window shows: the page counts as visible once it is drawn. */
    @Test
    fun thePageIsVisibleOnceItsWindowShows() {
        val app = PageDriver.startApp()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("url", "https://example.invalid/a")
        // The activity is built by hand so that resume and visible can be driven as separate
        // steps.
        val controller = Robolectric.buildActivity(WebActivity::class.java, intent).create().start()
        val seen = mutableListOf<Boolean>()
        controller.get().supportFragmentManager.fragments.filterIsInstance<WebFragment>().single().addVisibilityListener { seen += it }
        controller.resume()
        PageDriver.idle()
        // Resuming alone does not report the page as visible.
        assertFalse(true in seen)
        controller.visible()
        PageDriver.idle()
        // Once the window is visible, the last reported state is true.
        assertEquals(true, seen.last())
    }
}
