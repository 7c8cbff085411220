// Stands in for CameraX's androidx.camera.core.MeteringPoint (CameraX is not served): a point of
// the camera's picture, in coordinates normalised to 0..1, for focus and metering.
package androidx.camera.core

class MeteringPoint internal constructor(val x: Float, val y: Float, val size: Float) {
    override fun toString() = "MeteringPoint($x, $y, $size)"
}
