// Stands in for CameraX's androidx.camera.camera2.Camera2Config (CameraX is not served): the
// configuration that runs CameraX on the Camera2 API; here it runs the stand-in camera.
package androidx.camera.camera2

import androidx.camera.core.CameraXConfig

object Camera2Config {
    /**
     * Here this is an empty config; CameraX's sets up its Camera2 implementation.
     */
    @JvmStatic
    fun defaultConfig(): CameraXConfig = CameraXConfig.standIn()
}
