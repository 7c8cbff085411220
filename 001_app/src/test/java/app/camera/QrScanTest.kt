package app.camera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Looper
import app.context.AppContext
import com.evmedex.finance.view.camera.CameraActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The scanner (route "scan") reads the stand-in camera's frames until one holds a QR code. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class QrScanTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        System.clearProperty("camera.frame")
    }

    @Test
    fun theScannerFinishesWithTheTextOfTheCodeItSees() {
        val text = "https://example.com/pay?order=42"
        System.setProperty("camera.frame", QrImages.png(QrImages.bitmap(text), folder.newFile("qr.png")).path)

        val scanner = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        repeat(100) {
            if (!scanner.isFinishing) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
            }
        }

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals(text, shadowOf(scanner).resultIntent.getStringExtra("result"))
    }
}
