// Stands in for CameraX's androidx.camera.core.CameraXConfig (CameraX is not served): the
// configuration an application hands to CameraX. The stand-in camera needs none.
package androidx.camera.core

class CameraXConfig internal constructor() {

    interface Provider {
        fun getCameraXConfig(): CameraXConfig
    }

    companion object {
        @JvmStatic
        fun standIn(): CameraXConfig = CameraXConfig()
    }
}
