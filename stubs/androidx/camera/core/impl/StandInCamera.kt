// Part of the CameraX stand-in (CameraX is not served): the camera device. There is one, a back
// camera; what it sees is the image file named by the Java system property `camera.frame` (read
// each time the camera opens; unset or unreadable: a black 640x480 picture). It is open while the
// lifecycle owner its use cases are bound to is started, as CameraX's lifecycle cameras are.
package androidx.camera.core.impl

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class StandInCamera(
    private val owner: LifecycleOwner,
    private val onDestroyed: (StandInCamera) -> Unit,
) : Camera, CameraControl, LifecycleEventObserver {

    private val useCases = LinkedHashSet<UseCase>()

    @Volatile
    var isOpen = false
        private set

    @Volatile
    private var zoomRatio = 1f
    @Volatile
    private var picture: Bitmap? = null
    @Volatile
    private var yuv: YuvFrame? = null

    override val cameraControl: CameraControl get() = this

    fun attach(added: Collection<UseCase>) {
        if (useCases.isEmpty()) owner.lifecycle.addObserver(this)
        added.filter { useCases.add(it) }.forEach {
            it.camera = this
            if (isOpen) it.onCameraStateChanged(true)
        }
    }

    fun release() {
        owner.lifecycle.removeObserver(this)
        setOpen(false)
        useCases.forEach { it.camera = null }
        useCases.clear()
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> setOpen(true)
            Lifecycle.Event.ON_STOP -> setOpen(false)
            Lifecycle.Event.ON_DESTROY -> onDestroyed(this)
            else -> {}
        }
    }

    private fun setOpen(open: Boolean) {
        if (open == isOpen) return
        if (open) loadPicture()
        isOpen = open
        useCases.forEach { it.onCameraStateChanged(open) }
    }

    /**
     * A ratio below 1 is raised to 1 and none is capped, unlike CameraX, whose future fails with
     * IllegalArgumentException when the ratio is out of range.
     */
    override fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
        zoomRatio = ratio.coerceAtLeast(1f)
        if (isOpen) loadPicture()
        return ImmediateFuture(null)
    }

    /** What the lens sees now. */
    fun picture(): Bitmap = picture ?: loadPicture().let { picture!! }

    fun yuvFrame(): YuvFrame = yuv ?: YuvFrame.of(picture()).also { yuv = it }

    private fun loadPicture() {
        val image = System.getProperty(FRAME_PROPERTY)?.let { path ->
            runCatching { File(path).inputStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
        }
            ?: Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // The centre 1/zoom of the image, with even sides as YUV 4:2:0 needs.
        val width = ((image.width / zoomRatio).toInt() and 1.inv()).coerceAtLeast(2)
        val height = ((image.height / zoomRatio).toInt() and 1.inv()).coerceAtLeast(2)
        picture = Bitmap.createBitmap(image, (image.width - width) / 2, (image.height - height) / 2, width, height)
        yuv = null
    }

    companion object {
        const val FRAME_PROPERTY = "camera.frame"

        /** The camera device's own thread (saving pictures). */
        val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
            Thread(r, "CameraX-device").apply { isDaemon = true }
        }

        fun matches(selector: CameraSelector) =
            selector.lensFacing == null || selector.lensFacing == CameraSelector.LENS_FACING_BACK
    }
}

/**
 * A picture as YUV 4:2:0 in three planes (BT.601, video range, as Android's YUV to RGB conversion
 * reads it): Y for every pixel, U and V for each 2x2 block (their average).
 */
internal class YuvFrame(val width: Int, val height: Int, val y: ByteArray, val u: ByteArray, val v: ByteArray) {

    fun toImageProxy(onClose: () -> Unit): ImageProxy = object : ImageProxy {
        private var closed = false
        override val format = ImageFormat.YUV_420_888
        override val width = this@YuvFrame.width
        override val height = this@YuvFrame.height
        override val cropRect = Rect(0, 0, width, height)
        override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(plane(y, width), plane(u, width / 2), plane(v, width / 2))

        override fun close() {
            if (!closed) {
                closed = true
                onClose()
            }
        }
    }

    private fun plane(bytes: ByteArray, stride: Int) = object : ImageProxy.PlaneProxy {
        override val rowStride = stride
        override val pixelStride = 1
        override val buffer: ByteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
    }

    companion object {
        fun of(picture: Bitmap): YuvFrame {
            val w = picture.width
            val h = picture.height
            val argb = IntArray(w * h)
            picture.getPixels(argb, 0, w, 0, 0, w, h)
            val y = ByteArray(w * h)
            val u = ByteArray(w * h / 4)
            val v = ByteArray(w * h / 4)
            for (i in argb.indices) {
                val c = argb[i]
                y[i] = (((66 * Color.red(c) + 129 * Color.green(c) + 25 * Color.blue(c) + 128) shr 8) + 16).toByte()
            }
            for (row in 0 until h / 2) for (col in 0 until w / 2) {
                var r = 0
                var g = 0
                var b = 0
                for (c in intArrayOf(argb[2 * row * w + 2 * col], argb[2 * row * w + 2 * col + 1],
                    argb[(2 * row + 1) * w + 2 * col], argb[(2 * row + 1) * w + 2 * col + 1])) {
                    r += Color.red(c)
                    g += Color.green(c)
                    b += Color.blue(c)
                }
                r /= 4
                g /= 4
                b /= 4
                u[row * w / 2 + col] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                v[row * w / 2 + col] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
            }
            return YuvFrame(w, h, y, u, v)
        }
    }
}
