/*
 * Makes test pictures: bitmap draws zxing's QR matrix for text as black and white pixels, blank is
 * all white, and png writes a bitmap to a file and returns that file.
 */
package app.camera

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File

/** QR code pictures made with zxing's encoder, for the camera and the decoder to read. */
object QrImages {
    fun bitmap(text: String, size: Int = 300): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // Pixels run row by row: at size 300, index 301 is x 1, y 1.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    fun blank(size: Int = 300): Bitmap =
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

    fun png(bitmap: Bitmap, file: File): File = file.apply {
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
