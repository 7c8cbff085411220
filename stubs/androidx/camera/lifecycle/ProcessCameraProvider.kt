// Stands in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (CameraX is not served):
// binds use cases to the stand-in camera (androidx.camera.core.impl.StandInCamera, one back camera)
// for as long as a lifecycle owner lives; the camera is open while the owner is started.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.impl.ImmediateFuture
import androidx.camera.core.impl.StandInCamera
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {

    private val cameras = LinkedHashMap<LifecycleOwner, StandInCamera>()

    fun hasCamera(cameraSelector: CameraSelector): Boolean = StandInCamera.matches(cameraSelector)

    /**
     * A use case already bound to another owner is not refused here, unlike CameraX, which throws
     * IllegalStateException.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        require(hasCamera(cameraSelector)) { "No available camera can be found" }
        val camera = cameras.getOrPut(lifecycleOwner) {
            StandInCamera(lifecycleOwner) { cameras.remove(lifecycleOwner)?.release() }
        }
        camera.attach(useCases.toList())
        return camera
    }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, useCaseGroup: UseCaseGroup): Camera =
        bindToLifecycle(lifecycleOwner, cameraSelector, *useCaseGroup.useCases.toTypedArray())

    fun unbindAll() {
        cameras.values.forEach { it.release() }
        cameras.clear()
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = ImmediateFuture(instance)
    }
}
