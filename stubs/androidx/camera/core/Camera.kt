// Stands in for CameraX's androidx.camera.core.Camera (CameraX is not served): what binding use
// cases returns.
package androidx.camera.core

interface Camera {
    val cameraControl: CameraControl
}
