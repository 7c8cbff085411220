/*
 * Runs X5Helper's white-screen check on a Robolectric activity with native graphics. Each test
 * starts the app, shows a white WebView as the activity's content view, and waits for the first
 * event that EventHelper publishes after onPageFinished. whiteCheck subscribes before calling
 * onPageFinished so that the report cannot be missed. It then drains the main looper until the
 * event arrives or ten seconds pass.
 */
package app.helper

import android.graphics.Color
import android.graphics.Picture
import android.os.Looper
import androidx.activity.ComponentActivity
import com.evmedex.finance.PageDriver
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class X5HelperTest {
    @Test
    fun appStartInitialisesX5AndABlankPageIsReportedAsAWhiteScreen() {
        PageDriver.startApp()
        assertTrue(QbSdk.getIsInitX5Environment())

        assertEquals(Event("WebWhiteChecker", true), whiteCheck(WebView(activity())))
    }

    @Test
    fun aPageWithoutAPictureIsCheckedOnTheViewsDrawingCacheWhichStaysUsable() {
        PageDriver.startApp()
        val webView = object : WebView(activity()) {
            // With no picture, the test expects the check to read the drawing cache that is
            // enabled below. That bitmap must not have been recycled by the check afterwards.
            override fun capturePicture(): Picture? = null
        }.apply { isDrawingCacheEnabled = true }
        assertEquals(Event("WebWhiteChecker", true), whiteCheck(webView))
        assertFalse(webView.drawingCache!!.isRecycled)
    }

    private fun activity() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun whiteCheck(webView: WebView): Event<*> {
        // the page's part: a blank page is all white
        webView.setBackgroundColor(Color.WHITE)
        (webView.context as ComponentActivity).setContentView(webView)
        // Unconfined starts collecting at once on this thread, so the subscription exists before
        // onPageFinished emits; first() completes the Deferred with the first event.
        val report = GlobalScope.async(Dispatchers.Unconfined) { EventHelper.events.first() }
        X5Helper.onPageFinished(webView, "about:blank")
        // the check waits 3 s before it looks
        val deadline = System.currentTimeMillis() + 10_000
        // idle runs main-looper tasks that are due, and the sleep lets real time move toward the
        // delayed check. If the ten-second deadline passes first, getCompleted throws
        // IllegalStateException and the test fails.
        while (!report.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return report.getCompleted()
    }
}
