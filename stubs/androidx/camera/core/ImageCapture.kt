// Stands in for CameraX's androidx.camera.core.ImageCapture (CameraX is not served): takes a
// picture with the bound camera and saves it as a JPEG where OutputFileOptions say (a file, or a
// new MediaStore row), then calls back on the given executor. The stand-in camera's picture is the
// image its frames come from.
package androidx.camera.core

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import androidx.camera.core.impl.StandInCamera
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase() {

    class Builder {
        fun build(): ImageCapture = ImageCapture()
    }

    class OutputFileOptions private constructor(
        internal val file: File?,
        internal val contentResolver: ContentResolver?,
        internal val saveCollection: Uri?,
        internal val contentValues: ContentValues?,
    ) {
        class Builder private constructor(
            private val file: File?,
            private val contentResolver: ContentResolver?,
            private val saveCollection: Uri?,
            private val contentValues: ContentValues?,
        ) {
            constructor(file: File) : this(file, null, null, null)

            constructor(contentResolver: ContentResolver, saveCollection: Uri, contentValues: ContentValues) :
                this(null, contentResolver, saveCollection, contentValues)

            fun build(): OutputFileOptions = OutputFileOptions(file, contentResolver, saveCollection, contentValues)
        }
    }

    class OutputFileResults internal constructor(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)

        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        // An unbound use case and a closed camera both end in ERROR_CAMERA_CLOSED in this stub,
        // while CameraX reports an unbound ImageCapture with ERROR_INVALID_CAMERA.
        val camera = camera?.takeIf { it.isOpen }
        if (camera == null) {
            executor.execute {
                callback.onError(ImageCaptureException(ERROR_CAMERA_CLOSED, "Camera is closed.", null))
            }
            return
        }
        StandInCamera.executor.execute {
            val result = runCatching { save(camera.picture(), outputFileOptions) }
            executor.execute {
                result.fold(
                    { callback.onImageSaved(OutputFileResults(it)) },
                    { callback.onError(ImageCaptureException(ERROR_FILE_IO, "Failed to write the picture: $it", it)) },
                )
            }
        }
    }

    private fun save(picture: Bitmap, options: OutputFileOptions): Uri {
        val file = options.file
        if (file != null) {
            FileOutputStream(file).use { writeJpeg(picture, it) }
            return Uri.fromFile(file)
        }
        val resolver = options.contentResolver!!
        val uri = resolver.insert(options.saveCollection!!, ContentValues(options.contentValues))
            ?: error("MediaStore refused the new row")
        (resolver.openOutputStream(uri) ?: error("no output stream for $uri")).use { writeJpeg(picture, it) }
        return uri
    }

    /**
     * The JPEG comes straight from Bitmap.compress and carries no EXIF data, unlike CameraX, which
     * writes EXIF tags such as orientation into the saved picture.
     */
    private fun writeJpeg(picture: Bitmap, out: OutputStream) {
        check(picture.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) { "JPEG encoding failed" }
    }

    companion object {
        const val ERROR_FILE_IO = 1
        const val ERROR_CAMERA_CLOSED = 3
        private const val JPEG_QUALITY = 95
    }
}
