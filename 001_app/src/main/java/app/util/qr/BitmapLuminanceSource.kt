/*
 * Presents an Android Bitmap to ZXing as 8-bit grey levels, converting the pixels once on first
 * use and then serving rows or the whole matrix from that cached array.
 */
package app.util.qr

import android.graphics.Bitmap
import com.google.zxing.LuminanceSource

internal class BitmapLuminanceSource(
    private val bitmap: Bitmap,
) : LuminanceSource(bitmap.width, bitmap.height) {
    /**
     * NONE mode leaves the first conversion unsynchronized, so one instance should stay on one
     * thread.
     */
    private val luminances by lazy(LazyThreadSafetyMode.NONE) {
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        ByteArray(width * height).also { result ->
            for (y in 0 until height) {
                val offset = y * width
                for (x in 0 until width) {
                    val pixel = pixels[offset + x]
                    val redPixel = pixel shr 16 and 0xff
                    val greenPixel = pixel shr 8 and 0xff
                    val bluePixel = pixel and 0xff
                    result[offset + x] = when {
                        // Grey pixels keep their channel value, and others average red, green and
                        // blue, e.g. (200+100+0)/3 = 100; alpha is ignored.
                        redPixel == greenPixel && redPixel == bluePixel -> redPixel.toByte()
                        else -> ((redPixel + greenPixel + bluePixel) / 3).toByte()
                    }
                }
            }
        }
    }

    override fun getRow(y: Int, row: ByteArray?): ByteArray {
        require(y in 0..<height) { "Requested row is outside the image: $y -> [0, $height)" }
        // A caller's row buffer is reused only when it holds at least width bytes.
        val resultRow = row.takeIf { it != null && it.size >= width } ?: ByteArray(width)
        System.arraycopy(luminances, y * width, resultRow, 0, width)
        return resultRow
    }

    override fun getMatrix() = luminances
}
