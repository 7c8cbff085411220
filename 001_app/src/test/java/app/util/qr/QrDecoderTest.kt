/*
 * Decodes QR bitmaps produced by QrImages under native graphics. The text must come back
 * unchanged, non-ASCII characters and URL punctuation included. A blank picture must make
 * QrDecoder throw ZXing's NotFoundException.
 */
package app.util.qr

import app.camera.QrImages
import com.google.zxing.NotFoundException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class QrDecoderTest {
    @Test
    fun decodesTheTextOfAQrCode() {
        assertEquals("扫码 https://example.com/a?b=1", QrDecoder.decode(QrImages.bitmap("扫码 https://example.com/a?b=1")))
    }

    @Test(expected = NotFoundException::class)
    fun aPictureWithoutACodeThrows() {
        QrDecoder.decode(QrImages.blank())
    }
}
