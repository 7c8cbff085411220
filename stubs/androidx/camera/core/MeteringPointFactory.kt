// Stands in for CameraX's androidx.camera.core.MeteringPointFactory (CameraX is not served): turns
// a point of some surface (e.g. a preview view) into a MeteringPoint.
package androidx.camera.core

import android.graphics.PointF

abstract class MeteringPointFactory {

    /** Maps (x, y) of the surface to the normalised point of the camera's picture. */
    protected abstract fun convertPoint(x: Float, y: Float): PointF

    fun createPoint(x: Float, y: Float): MeteringPoint =
        convertPoint(x, y).let { MeteringPoint(it.x, it.y, DEFAULT_POINT_SIZE) }

    private companion object {
        const val DEFAULT_POINT_SIZE = 0.15f
    }
}
