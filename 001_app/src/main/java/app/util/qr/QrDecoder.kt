/*
 * Decodes a QR code from a Bitmap: the pixels become luminance, HybridBinarizer turns them into
 * black and white, and one shared QRCodeReader reads the text using fixed UTF-8, QR-only hints.
 */
package app.util.qr

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.EnumMap

object QrDecoder {
    private val decodeHints by lazy {
        EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
            put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE)
            put(DecodeHintType.CHARACTER_SET, "UTF-8")
            put(DecodeHintType.TRY_HARDER, true)
        }
    }
    private val qrReader by lazy { QRCodeReader() }

    fun decode(bitmap: Bitmap): String {
        val binaryBitmap = BinaryBitmap(
            HybridBinarizer(
                BitmapLuminanceSource(bitmap)
            )
        )
        val text = qrReader.decode(
            binaryBitmap,
            decodeHints
        ).text
        // The reader is shared across calls, so it is reset after each successful decode.
        qrReader.reset()
        return text
    }
}
