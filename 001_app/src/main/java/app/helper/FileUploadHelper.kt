/*
 * Prepares local files and uploads them to object storage through AppRepository, returning the
 * stored link for each. Images are decoded at no more than 1920 px per side and re-encoded before
 * upload, falling back to the raw bytes if that fails; other files are uploaded as read. The
 * single-file upload also takes a frame from a video and uploads it as a cover, then appends the
 * attachment's JSON record and link to lists that the caller passes in. The batch upload collects
 * one JSON object per image into an array and reports progress and errors through optional
 * callbacks.
 */
package app.helper

import app.common.support.MimeUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import app.common.support.isImageMimeType
import app.context.AppContext
import app.drawable.BitmapBuilder
import app.drawable.BitmapEncoder
import app.log.Logger
import app.repository.AppRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.withContext
import okhttp3.internal.EMPTY_BYTE_ARRAY

@Suppress("unused")
object FileUploadHelper {

    /**
     * Uploads one attachment and records it in the caller's shared list and JSON array; failures
     * go to the error callback with fileName instead of being thrown. coroutineScope returns only
     * after the launched child finishes, so the returned Job has already completed when the caller
     * gets it.
     */
    suspend fun uploadObs(
        fileItem: FileItem,
        fileName: String,
        returnAttachmentUrlList: MutableList<String>,
        recordsBuilder: JSONArray,
        selMultipleNum: Int,
        attachmentProgressLambda: ((Int, Int) -> Unit)?,
        uploadAttachmentErrorLambda: ((errorMessage: String?, throwable: Throwable) -> Unit)?
    ): Job {
        return coroutineScope {
            launch {
                try {
                    val attachmentUrl = prepareAndUpload(fileItem)
                    if (attachmentUrl.isNullOrBlank()) {
                        throw Exception("${fileName} 上传 OBS 后获取到的链接为空")
                    }
                    val attachmentJsonObject = JSONObject()
                    attachmentJsonObject.put("attachmentSize", fileItem.size)
                    attachmentJsonObject.put("attachmentName", fileItem.name)
                    attachmentJsonObject.put("recordType", fileItem.recordType)
                    attachmentJsonObject.put("attachmentUrl", attachmentUrl)
                    attachmentJsonObject.put("attachmentType", fileItem.mimeType)
                    // videoCover 作为附件的属性, videoCover 也为一个上传获取到的视频封面链接
                    val videoCoverList = if (MimeUtils.isVideoMimeType(fileItem.mimeType)) {
                        // A video gets a cover frame taken at time 0.0 under a generated jpg name;
                        // the list holds one link per frame that could be read and uploaded.
                        getVideoPictureAndUploadObs(
                            fileItem,
                            mapOf(
                                0.0 to FileCheck.createFileName("jpg", fileItem.recordType)
                            ), uploadBytesLambda
                        )
                    } else null
                    // An empty list or a blank link leaves the record without a videoCover key.
                    val videoCover = videoCoverList?.takeIf { it.isNotEmpty() }?.get(0)
                    if (!videoCover.isNullOrEmpty()) {
                        attachmentJsonObject.put("videoCover", videoCover)
                    }
                    returnAttachmentUrlList.add(attachmentUrl)
                    recordsBuilder.put(attachmentJsonObject)
                    // Progress counts the entries already in the shared list, so the third
                    // finished file of five reports (3, 5); a single selection reports nothing.
                    if (selMultipleNum != 1) {
                        attachmentProgressLambda?.invoke(returnAttachmentUrlList.size, selMultipleNum)
                    }
                } catch (throwable: Throwable) {
                    // Any Throwable ends here, including the blank-link exception above, so
                    // nothing is added to either list for this file.
                    uploadAttachmentErrorLambda?.invoke(fileName, throwable)
                }
            }
        }
    }

    /**
     * Returns the text from the first '/' up to the first '?'. "a/b.png?v=2" gives "/b.png". With
     * no '/' the result starts at 0, and with no '?' it runs to the end. A '?' before the first
     * '/' is ignored, so "x?y/z" gives "/z".
     */
    fun getPathWithoutQuery(urlString: String): String {
        // 查找第一个 '/' 的位置
        val pathStart = urlString.indexOf('/').takeIf { it != -1 } ?: 0
        // 查找第一个 '?' 的位置
        val queryStart = urlString.indexOf('?').takeIf { it != -1 } ?: urlString.length
        // 有效性检查
        val validEnd = if (queryStart > pathStart) queryStart else urlString.length
        // 截取并返回结果
        return urlString.substring(pathStart, validEnd)
    }

    // 获取文件后缀
    fun getFileExtension(urlString: String): String {
        // A path with no dot gives an empty string; "a/b.png?v=2" gives "png".
        return getPathWithoutQuery(urlString).substringAfterLast('.', "")
    }


    /** 解码为指定最大边长的 Bitmap(保持比例缩放) */
    fun decodeScaledBitmap(item: FileItem, max: Int = 1920): Bitmap? {
        // A non-positive max decodes the whole image at full size with no scaling.
        if (max <= 0) {
            return FileCheck.open(item)
                .onStream { stream -> stream.use { BitmapFactory.decodeStream(it) } }
                .onFile { path -> BitmapFactory.decodeFile(path) }
                .value
        }
        // The first pass reads only the dimensions into outWidth and outHeight. The source is
        // opened again for each pass because the stream branch closes it with use.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        // 只读取尺寸
        FileCheck.open(item)
            .onStream { it.use { stream -> BitmapFactory.decodeStream(stream, null, options) } }
            .onFile { BitmapFactory.decodeFile(it, options) }

        options.inJustDecodeBounds = false
        options.inSampleSize = 1
        // Doubles the sample size while another halving would keep both sides above max. With max
        // 1920, 8000x6000 stops at 2 (4000x3000), while 4000x3000 stays at 1 because 1500 is not
        // above 1920.
        while (options.outWidth / (options.inSampleSize * 2) > max &&
            options.outHeight / (options.inSampleSize * 2) > max
        ) {
            options.inSampleSize *= 2
        }

        val bitmap = FileCheck.open(item)
            .onStream {
                it.use { stream ->
                    BitmapFactory.decodeStream(stream, null, options)
                }
            }
            .onFile { BitmapFactory.decodeFile(it, options) }
            .value

        // Sampling only gets close to max, so an oversized result is scaled by the smaller side
        // ratio: 4000x3000 is scaled by 0.48 to 1920x1440. The source bitmap is recycled once the
        // scaled copy exists.
        return bitmap?.let {
            if (it.width > max || it.height > max) {
                BitmapBuilder.create(it)
                    .apply { scale(minOf(max.toFloat() / it.width, max.toFloat() / it.height)) }
                    .applyTransformations()
                    .also { _ -> it.recycle() }
            } else it
        }
    }

    /**
     * Yields an empty array when neither branch gives a value, and callers treat empty as failure.
     * The file branch reads item.path, not its lambda argument.
     */
    fun readFileBytes(item: FileItem): ByteArray {
        return FileCheck.open(item)
            .onStream { it.use { stream -> stream.readBytes() } }
            .onFile { File(item.path).readBytes() }
            .getOrElse(EMPTY_BYTE_ARRAY)
    }


    /** 将 Bitmap 压缩到指定字节上限 */
    fun compressBitmap(bitmap: Bitmap, maxSize: Int, minQuality: Int): ByteArray {
        // A non-positive or Int.MAX_VALUE limit means a single encode at minQuality. Both branches
        // recycle the bitmap, so callers must not use it afterwards.
        return if (maxSize > 0 && maxSize != Int.MAX_VALUE) {
            var lowQuality = minQuality
            var maxQuality = 100
            var bytes = ByteArray(0)
            var quality: Int
            // 二分查找满足大小上限的质量
            do {
                // Binary search between minQuality and 100: a result under maxSize raises the
                // floor, otherwise the ceiling drops. The loop ends when the next midpoint equals
                // the one just tried, for example floor 80 and ceiling 81, and the bytes from that
                // last attempt are returned.
                quality = (lowQuality + maxQuality) / 2
                bytes = BitmapEncoder.compress(bitmap, quality = quality)
                if (bytes.size < maxSize) {
                    lowQuality = quality
                } else {
                    maxQuality = quality
                }
            } while (lowQuality < maxQuality && quality != (maxQuality + lowQuality) / 2)
            bytes.also { bitmap.recycle() }
        } else {
            BitmapEncoder.compress(bitmap, quality = minQuality)
                .also { bitmap.recycle() }
        }
    }

    /** 上传主体方法 */
    suspend fun uploadBytes(objectKey: String, mimeType: String, bytes: ByteArray): String {
        return AppRepository.uploadFile(objectKey, bytes, mimeType)
    }


    /** 压缩 + 读取 + 上传 的流程 */
    suspend fun prepareAndUpload(item: FileItem): String {
        Logger.debug(item)
        // Images are scaled to the 1920 default and encoded once at quality 80, because -1 skips
        // the size search. A null decode throws through !! and runCatching catches it.
        val bytes = if (item.mimeType.isImageMimeType()) {
            val comp = runCatching {
                val bitmap = decodeScaledBitmap(item)!!
                compressBitmap(bitmap, -1, 80)
            }
            // The original bytes are read on every image path but used only when compression
            // failed.
            val origin = readFileBytes(item)
            if (comp.isFailure) origin else comp.getOrThrow()
        } else {
            readFileBytes(item)
        }

        val objectKey = item.objectName
        // Empty bytes from a failed read stop the call before any upload is tried.
        if (bytes.isEmpty()) throw Exception("获取 $objectKey 文件内容失败")
        return uploadBytes(objectKey, item.mimeType, bytes)
    }

    /** 批量上传图片, 返回 jsonArray */
    suspend fun uploadObs(
        images: List<FileItem>,
        onProgress: ((current: Int, total: Int) -> Unit)?,
        onError: ((objectName: String, exception: Throwable) -> Unit)?
    ): JSONArray? {
        // An empty list returns null, not an empty array.
        if (images.isEmpty()) return null
        val paths = mutableListOf<String>()
        val arr = JSONArray()
        val list = mutableListOf<Job>()
        val total = images.size
        onProgress?.invoke(0, total)
        images.forEach { file ->
            val objectName = file.objectName
            // withContext returns only after the launched child completes, so files upload one at
            // a time in list order and joinAll below finds every Job done.
            list += withContext(Dispatchers.IO) {
                launch {
                    try {
                        val imagePath = prepareAndUpload(file)
                        paths += imagePath
                        arr.put(
                            JSONObject()
                                .put("image_path", imagePath)
                                .put("file_name", File(objectName).name)
                        )
                        // Progress is the number of JSON entries so far, e.g. (2, 5) after the
                        // second success.
                        onProgress?.invoke(arr.length(), total)
                    } catch (e: Throwable) {
                        Logger.error(e)
                        onError?.invoke(objectName, e)
                        // Rethrowing fails the surrounding withContext, so the exception
                        // propagates out of uploadObs and the remaining files are not attempted.
                        throw e
                    }
                }
            }
        }
        list.joinAll()
        Logger.debug(paths, arr)
        return arr
    }


    suspend fun getVideoPictureAndUploadObs(
        item: FileItem,
        timePoints: Map<Double, String>,
        upload: suspend (objectName: String, mimeType: String, bytes: ByteArray) -> String
    ): List<String> {
        return withContext(Dispatchers.IO) {
            val result = mutableListOf<String>()
            // A non-video item returns an empty list without opening a retriever.
            if (!item.isVideo) return@withContext result
            val retriever = MediaMetadataRetriever()
            try {
                val uri = item.uri
                if (uri == null) {
                    retriever.setDataSource(item.path)
                } else {
                    retriever.setDataSource(AppContext.application, uri)
                }
                // Duration is in milliseconds; missing metadata gives 0, which turns off the clamp
                // below.
                val duration = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION
                )?.toLong() ?: 0L
                // 遍历每个时间点
                timePoints.forEach { (seconds, file) ->
                    var timeMs = (seconds * 1000).toLong()
                    // Times past the end are clamped to the duration, so 12.0 s on an 8000 ms
                    // video reads the frame at 8000 ms.
                    if (duration in 1..<timeMs) timeMs = duration

                    // getFrameAtTime takes microseconds, hence the extra factor of 1000. A null
                    // frame is skipped without adding a link.
                    val bitmap: Bitmap? = retriever.getFrameAtTime(timeMs * 1000)
                    bitmap?.let {
                        val bytes = BitmapEncoder.compress(it)
                        bitmap.recycle()
                        result.add(upload(file, "image/jpeg", bytes))
                    }
                }
            } catch (e: Throwable) {
                // Any failure stops the remaining time points, and the links gathered so far are
                // still returned.
                e.printStackTrace()
            } finally {
                // The retriever is released on every path, failures included.
                retriever.release()
            }
            result
        }
    }

}
