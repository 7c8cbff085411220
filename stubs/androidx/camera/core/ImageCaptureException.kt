// Stands in for CameraX's androidx.camera.core.ImageCaptureException (CameraX is not served): why
// taking a picture failed (one of ImageCapture's ERROR_ codes).
package androidx.camera.core

class ImageCaptureException(
    val imageCaptureError: Int,
    message: String,
    cause: Throwable?,
) : Exception(message, cause)
