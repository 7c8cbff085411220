// Stands in for CameraX's androidx.camera.core.Preview (CameraX is not served): the use case that
// shows what the camera sees on a SurfaceProvider (e.g. a PreviewView) while the camera is open,
// at the picture's own size (the target resolution is not applied).
package androidx.camera.core

import android.util.Size

class Preview private constructor() : UseCase() {

    class Builder {
        fun setTargetResolution(resolution: Size): Builder = this

        fun build(): Preview = Preview()
    }

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
        requestSurface()
    }

    override fun onCameraStateChanged(open: Boolean) {
        if (open) requestSurface()
    }

    private fun requestSurface() {
        val camera = camera?.takeIf { it.isOpen } ?: return
        surfaceProvider?.onSurfaceRequested(SurfaceRequest(camera.picture()))
    }
}
