/*
 * Checks that decoding a picture with no QR code through CameraViewModel.singleAnalyzer sends
 * exactly one message effect and nothing else.
 */
package app.camera

import android.app.Application
import app.camera.view.CameraViewModel
import app.context.AppContext
import app.mvi.MessageEffect
import app.mvi.UiEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlinx.coroutines.runBlocking

/** The scanner's album path: a picked picture is decoded once, and one without a code says so. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class QrScanTest {
    @Test
    fun aPickedPictureWithoutACodeIsAnsweredNoCodeFound() {
        // AppContext is set before the view model is made.
        AppContext.init(RuntimeEnvironment.getApplication())
        val viewModel = CameraViewModel()
        val effects = mutableListOf<UiEvent>()
        // observeForever records every effect without a lifecycle owner.
        viewModel.getEffects().observeForever { effects += it }
        runBlocking { viewModel.singleAnalyzer(QrImages.blank()) }
        // Comparing whole lists proves one message, with no second effect from a repeated decode.
        assertEquals(listOf(MessageEffect("未发现二维码")), effects)
    }
}
