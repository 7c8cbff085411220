// Stands in for CameraX's androidx.camera.core.ImageProxy (CameraX is not served): one camera frame
// with its planes (YUV_420_888 for the analysis frames of the stand-in camera); close() hands it back.
package androidx.camera.core

import android.graphics.Rect
import java.nio.ByteBuffer

interface ImageProxy : AutoCloseable {
    val format: Int
    val width: Int
    val height: Int
    val cropRect: Rect
    val planes: Array<PlaneProxy>

    override fun close()

    interface PlaneProxy {
        val rowStride: Int
        val pixelStride: Int
        val buffer: ByteBuffer
    }
}
