package app.helper

import android.app.Application
import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import app.context.AppContext
import app.lifecycle.LifecycleHub
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebView
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebWhiteCheckerTest {
    @Test
    fun blankPageIsReportedAsAWhiteScreen() {
        QbSdk.initTbsSettings(hashMapOf<String, Any>(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD to "false"))
        AppContext.init(RuntimeEnvironment.getApplication())
        LifecycleHub.register(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // the page's part: a blank page is all white
        val webView = WebView(activity).apply { setBackgroundColor(Color.WHITE) }
        activity.setContentView(webView)
        shadowOf(Looper.getMainLooper()).idle()

        val report = GlobalScope.async(Dispatchers.Unconfined) { EventHelper.events.first() }
        GlobalScope.launch(Dispatchers.Unconfined) { WebWhiteChecker(WeakReference(webView)).startCheck() }
        val deadline = System.currentTimeMillis() + 10_000
        while (!report.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(Event("WebWhiteChecker", true), report.getCompleted())
    }
}
