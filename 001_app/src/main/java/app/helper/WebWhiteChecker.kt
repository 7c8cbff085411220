/*
 * After a three-second delay, takes a snapshot of a web view, shrinks it, and measures what
 * percentage of its pixels are pure white. It then tells ErrorReporter whether that share is above
 * threshold. startCheck resolves the weak reference and requires a live activity. On the main
 * thread it tries three capture sources in order, and the first non-null bitmap goes to
 * checkOnSubThread. That method counts the white pixels off the main thread and then recycles the
 * bitmap.
 */
package app.helper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import app.log.Logger
import com.tencent.smtt.sdk.WebView
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class WebWhiteChecker(
    val webViewRef: WeakReference<WebView>?,
    val threshold: Float = 97f
) {

    /**
     * 开始检查
     */
    suspend fun startCheck() {
        Logger.showLog("????  start1")
        withContext(Dispatchers.IO) {
            // 1. 先延迟3秒
            delay(3000)

            Logger.showLog("????  start2", webViewRef?.get() ?: "null")
            // If the reference is null or the view has been collected, the block ends here and no
            // capture or check happens.
            val webView = webViewRef?.get() ?: return@withContext null
            Logger.showLog("????  start3")

            runCatching {
                CoroutineHelper.withActivity { activity ->
                    Logger.showLog("????  start4", activity.isDestroyed, activity.isFinishing)

                    // A destroyed or finishing activity is skipped, so nothing is drawn from a
                    // window that is going away.
                    if (activity.isDestroyed || activity.isFinishing) {
                        return@withActivity
                    }

                    withContext(Dispatchers.Main) {
                        // Try the page picture first, then the drawing cache, then the window's decor view
                        val bitmap = webView.capturePicture()?.let { picture ->
                            createBitmap(picture.width, picture.height, "capturePicture") { picture.draw(it) }
                        } ?: webView.drawingCache?.let { drawingCache ->
                            withContext(Dispatchers.IO) {
                                scaleDown(drawingCache, recycle = false)?.apply {
                                    saveBitmap("drawingCache_${System.currentTimeMillis()}.png")
                                }
                            }
                        } ?: activity.window?.decorView?.let { decorView ->
                            createBitmap(decorView.width, decorView.height, "decorView") { decorView.draw(it) }
                        }

                        // The bitmap is null only when all three sources yielded nothing, and then
                        // no check runs.
                        bitmap?.also { checkOnSubThread(it) }
                    }
                }
            }.onFailure {
                it.printStackTrace()
                Logger.showLog("checkOnSubThread", it)
            }

            webView
        }
    }

    private suspend fun createBitmap(w: Int, h: Int, name: String, canvas: (Canvas) -> Unit) =
        withContext(Dispatchers.IO) {
            // A zero width or height makes createBitmap throw, and the runCatching in startCheck
            // catches it.
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) ?: return@withContext null

            // views are drawn on the main thread
            withContext(Dispatchers.Main) { canvas(Canvas(bitmap)) }

            // scaleDown recycles the full-size bitmap, so only this scaled copy stays alive.
            scaleDown(bitmap).apply {
                saveBitmap("${name}_${System.currentTimeMillis()}.png")
            }
        }

    /**
     * Each side shrinks to a third, so 1080x1920 becomes 360x640, about a ninth of the pixels to
     * scan. The input bitmap is recycled unless recycle is false (the view's own drawing cache), so
     * callers must use only the returned copy.
     */
    private fun scaleDown(bitmap: Bitmap, recycle: Boolean = true) =
        Bitmap.createScaledBitmap(bitmap, (bitmap.width / 3F).toInt(), (bitmap.height / 3F).toInt(), true).apply {
            if (recycle) bitmap.recycleSafe()
        }

    private suspend fun checkOnSubThread(bitmap: Bitmap) = withContext(Dispatchers.IO) {
        bitmap.saveBitmap("checkOnSubThread_${System.currentTimeMillis()}.png")

        val w = bitmap.width
        val h = bitmap.height
        var whitePoints = 0

        for (x in 0 until w) {
            for (y in 0 until h) {
                // Only exact opaque white counts, so near-white or translucent pixels are left
                // out.
                if (bitmap.getPixel(x, y) == Color.WHITE) {
                    ++whitePoints
                }
            }
        }

        // With no white pixels at all, nothing is reported, not even a false result.
        if (whitePoints > 0) {
            // Multiplying by 100F first keeps the math in floats. For example, 225792 white pixels
            // out of 360x640 = 230400 gives 98, which is above the default 97.
            val ratio = whitePoints * 100F / w / h
            Logger.showLog("???", ratio)
            ErrorReporter.showError(ratio > threshold, "WebWhiteChecker")
        }

        // The bitmap is owned here and must not be used after this point.
        bitmap.recycleSafe()
    }

    private fun Bitmap.recycleSafe() {
        // This check makes a second recycle of the same bitmap do nothing.
        if (!isRecycled) {
            recycle()
        }
    }

    // Saving is disabled; the bitmap is returned unchanged
    private fun Bitmap.saveBitmap(name: String): Bitmap {
        return this
    }
}
