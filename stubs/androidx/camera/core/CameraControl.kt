// Stands in for CameraX's androidx.camera.core.CameraControl (CameraX is not served): controls of
// a bound camera.
package androidx.camera.core

import com.google.common.util.concurrent.ListenableFuture

interface CameraControl {
    /** Zooms in: the stand-in camera's frames then show the centre 1/ratio of its picture. */
    fun setZoomRatio(ratio: Float): ListenableFuture<Void?>
}
