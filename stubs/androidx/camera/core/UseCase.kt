// Stands in for CameraX's androidx.camera.core.UseCase (CameraX is not served): a job bound to a
// camera (preview, analysis, capture). The stand-in camera tells it when it opens and closes.
package androidx.camera.core

import androidx.camera.core.impl.StandInCamera

abstract class UseCase {
    /** The camera this use case is bound to, null when unbound. */
    @Volatile
    internal var camera: StandInCamera? = null

    /** Called when the bound camera opens (its owner started) or closes; on the main thread. */
    internal open fun onCameraStateChanged(open: Boolean) {}
}
