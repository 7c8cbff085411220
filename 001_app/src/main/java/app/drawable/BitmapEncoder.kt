/*
 * Encodes a bitmap into a byte array in memory. When no format is given it chooses JPEG for
 * bitmaps without alpha and PNG otherwise.
 */
package app.drawable

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object BitmapEncoder {
    internal fun isOpaque(bitmap: Bitmap): Boolean {
        return !bitmap.hasAlpha()
    }

    internal fun compress(
        bitmap: Bitmap,
        format: Bitmap.CompressFormat? = null,
        quality: Int = 80
    ): ByteArray {
        val compressFormat = format ?: if (isOpaque(bitmap)) {
            Bitmap.CompressFormat.JPEG
        } else {
            Bitmap.CompressFormat.PNG
        }
        return ByteArrayOutputStream().use {
            // Quality defaults to 80; PNG is lossless and ignores it.
            bitmap.compress(compressFormat, quality, it)
            it.flush()
            it.toByteArray()
        }
    }
}
