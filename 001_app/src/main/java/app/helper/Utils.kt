/*
 * Collects small helpers: a delayed call on a chosen dispatcher, bitmap recycling, wrappers that
 * print any failure and return a default or null, toasts that are always shown from the main
 * dispatcher, and conversion of a CameraX frame's cropped planes into one NV21 array. postMsg
 * starts a coroutine in App.appScope and only that coroutine calls showMsg, so it can be used from
 * non-suspending code.
 */
package app.helper

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import app.system.ToastUtils
import com.evmedex.finance.view.App
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Utils {

    /**
     * The wait happens in the caller's context, and only then does block run on context, which is
     * the main dispatcher by default; block's result is passed back.
     */
    suspend fun <R> delay(timeMillis: Int, context: CoroutineContext = Dispatchers.Main, block: suspend () -> R): R {
        delay(timeMillis.toLong())
        return withContext(
            context
        ){
            block()
        }
    }

    /**
     * Checking isRecycled first makes a second call on the same bitmap do nothing.
     */
    fun recycleBitmap(bitmap: Bitmap) {
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
    }

    /**
     * runCatching catches every Throwable block throws, so errors as well as exceptions end up as
     * defaultValue after their stack trace is printed.
     */
    inline fun <R> tryOrDefault(defaultValue: R, block: () -> R): R {
        return runCatching {
            block()
        }.onFailure {
            it.printStackTrace()
        }.getOrDefault(defaultValue)
    }

    inline fun <R> tryOrNull(block: () -> R): R? {
        return runCatching {
            block()
        }.onFailure {
            it.printStackTrace()
        }.getOrNull()
    }

    suspend fun showMsg(msg: String) {
        withContext(Dispatchers.Main) { ToastUtils.showToast(msg) }
    }

    fun postMsg(msg: String) {
        App.appScope.launch { showMsg(msg) }
    }

    /**
     * Copies the cropped planes of [image] into a single NV21 byte array
     * (Y plane first, then interleaved V/U samples).
     */
    @Synchronized
    fun imageToNv21(image: ImageProxy): ByteArray {
        val cropRect = image.cropRect
        val imagePlanes = image.planes
        // Output size comes from the format's bits per pixel, e.g. a 640x480 crop at 12 bits gives
        // 640*480*12/8 = 460800 bytes.
        val nv21ByLength =
            cropRect.width() * cropRect.height() * ImageFormat.getBitsPerPixel(image.format) / 8

        return ByteArray(nv21ByLength).also {
            var offset = 0
            var row: Int
            var col: Int
            for (i in imagePlanes.indices) {
                val plane = imagePlanes[i]

                var currentByteIdx: Int
                val step: Int

                when (i) {
                    0 -> {
                        currentByteIdx = 0
                        step = 1
                    }

                    1 -> {
                        // NV21 keeps V before U, so plane 1 fills the odd bytes after the Y block
                        // and plane 2 the even ones; for a 4x2 crop Y fills 0..7, plane 2 writes 8
                        // and 10, plane 1 writes 9 and 11.
                        currentByteIdx = cropRect.width() * cropRect.height() + 1
                        step = 2
                    }

                    2 -> {
                        currentByteIdx = cropRect.width() * cropRect.height()
                        step = 2
                    }

                    else -> continue
                }

                val byteBuffer = plane.buffer
                val rowStride = plane.rowStride
                val pixelStride = plane.pixelStride

                val planeRect = if (i == 0) {
                    cropRect
                } else {
                    // The chroma planes are half size in both directions, so the crop edges are
                    // halved.
                    Rect(cropRect.left / 2, cropRect.top / 2, cropRect.right / 2, cropRect.bottom / 2)
                }
                val width = planeRect.width()
                val height = planeRect.height()

                // The scratch row is rowStride long, so any row read in the strided path fits.
                val byteArray = ByteArray(rowStride)

                // Number of bytes to read from the buffer for one row
                val rowLength = if (pixelStride == 1 && step == 1) {
                    // In the strided case the read stops at the last sample, e.g. width 3 with
                    // pixelStride 2 reads 5 bytes.
                    width
                } else {
                    (width - 1) * pixelStride + 1
                }

                for (rowIndex in 0 until height) {
                    // Each row starts at its own offset in the plane buffer, and columns are
                    // skipped by pixelStride.
                    offset = (rowIndex + planeRect.top) * rowStride + pixelStride * planeRect.left
                    byteBuffer.position(offset)
                    if (pixelStride == 1 && step == 1) {
                        byteBuffer[it, currentByteIdx, rowLength]
                        currentByteIdx += rowLength
                    } else {
                        byteBuffer[byteArray, 0, rowLength]
                        row = 0
                        while (row < width) {
                            // Only every pixelStride-th byte of the row holds this plane's sample.
                            col = row * pixelStride
                            it[currentByteIdx] = byteArray[col]
                            currentByteIdx += step
                            row++
                        }
                    }
                }
            }
        }
    }
}
