/*
 * Writes bitmaps to files or the device gallery, scales them, and can recycle the source once it
 * is no longer needed. whenValid guards the entry points, so a null or zero-sized bitmap yields
 * null or false instead of being processed. Before Android Q, saveToPictures writes straight into
 * a DCIM subfolder through compressToFile, but only if the storage permission is granted. From Q
 * on, it inserts a MediaStore row that stays pending until the bytes are written.
 */
package app.helper

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.Matrix
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.context.AppContext
import app.lifecycle.PermissionManager
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

internal object BitmapSaver {

    fun isEmpty(bitmap: Bitmap?): Boolean {
        return bitmap == null || bitmap.width == 0 || bitmap.height == 0
    }

    /**
     * Recycles only when asked and when the bitmap is not already recycled; otherwise it returns
     * Unit, so callers can chain it.
     */
    fun Bitmap?.recycleIfUnused(recycle: Boolean) = if (this != null && recycle && !isRecycled) recycle() else Unit

    /**
     * Returns the receiver. The other bitmap is recycled only when it is a distinct object, so a
     * createBitmap call that hands back its source does not destroy its own result.
     */
    fun Bitmap.recycleIfDifferent(other: Bitmap?, recycle: Boolean) = apply {
        if (this != other) other?.recycleIfUnused(recycle)
    }

    fun Bitmap?.compressToFile(
        dest: File, format: CompressFormat, quality: Int = 100, recycle: Boolean = false
    ) = whenValid { src ->
        if (src.isRecycled && !FileUtils.recreateFile(dest)) null
        else Utils.tryOrDefault(false) {
            // The result is the Boolean from compress. Any exception becomes false through
            // tryOrDefault, and the trailing ?: false covers an empty bitmap and the null branch.
            BufferedOutputStream(FileOutputStream(dest)).use {
                src.compress(format, quality, it)
            }.also {
                // Runs after the stream is closed and only when compress did not throw, so a
                // failed write leaves the source alive.
                src.recycleIfUnused(recycle)
            }
        }
    } ?: false

    fun Bitmap.saveToGallery(
        format: CompressFormat,
        quality: Int,
        recycle: Boolean,
    ) = saveToPictures("", format, quality, recycle)

    /**
     * 保存图片到相册
     */
    fun Bitmap.saveToPictures(
        targetDir: String?,
        format: CompressFormat,
        quality: Int,
        recycle: Boolean,
    ): File? {
        val folder = when {
            // A null or empty target dir falls back to the package name as the subfolder under
            // DCIM.
            targetDir.isNullOrEmpty() -> AppContext.application.packageName
            else -> targetDir
        }
        // JPEG gets a JPG extension and other formats use their enum name. For example, PNG at
        // quality 90 gives a name such as 1700000000000_90.PNG.
        val extension = if (CompressFormat.JPEG == format) "JPG" else format.name
        val filename = "${System.currentTimeMillis()}_${quality}.${extension}"
        // Android 10
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (PermissionManager.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                val file = File(rootDir, "$folder/$filename")
                // Returns the file only when compression reported true, after the media scanner is
                // asked to index it; a false result yields null.
                compressToFile(file, format, quality, recycle).takeIf { it }?.let { file.apply { FileUtils.scanMediaFile(this) } }
            } else {
                null
            }
        } else {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/*")
            val uri = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Images.Media.INTERNAL_CONTENT_URI
            }
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + folder)
            // IS_PENDING 1 marks the entry as unfinished while the bytes are written; it is reset
            // to 0 once compress has run.
            values.put(MediaStore.Images.Media.IS_PENDING, 1)
            val resolver = AppContext.application.contentResolver
            val insert = resolver.insert(uri, values)
            if (insert != null) {
                runCatching {
                    AppContext.application.contentResolver.openOutputStream(insert).use {
                        this.compress(format, quality, it)
                        this.recycleIfUnused(recycle)
                        values.clear()
                        values.put(MediaStore.Images.Media.IS_PENDING, 0)
                        resolver.update(insert, values, null, null)
                        // The resolved file is the block's value and becomes the result. An
                        // exception in writing, updating or resolving deletes the inserted row and
                        // returns null.
                        MediaUriResolver.uriToFile(insert)
                    }
                }.onFailure {
                    resolver.delete(insert, null, null)
                }.getOrNull()
            } else null
        }
    }

    /**
     * 按比例缩小图片
     * @param scaleX 缩放比例
     * @param scaleY 缩放比例
     * @return 新的bitmap
     */
    fun Bitmap?.scaleBitmap(
        scaleX: Float, scaleY: Float, recycle: Boolean,
    ) = whenValid { src ->
        val matrix = Matrix().apply { setScale(scaleX, scaleY) }
        // With filtering on, createBitmap applies the matrix. For example, scales of 0.5 and 0.5
        // on a 200x100 bitmap give about 100x50.
        Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true).recycleIfDifferent(src, recycle)
    }

    // Runs the block only for a non-empty bitmap, otherwise returns null
    fun <R> Bitmap?.whenValid(block: (Bitmap) -> R): R? = takeUnless { isEmpty(it) }?.let(block)
}
