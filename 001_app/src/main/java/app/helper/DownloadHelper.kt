/*
 * Downloads a URL into the app cache and, for image suffixes, also saves the picture into the
 * public DCIM album, reporting the outcome through a mutable ResultInfo. Public entry points first
 * obtain storage permission on the main thread, then run the work on the IO dispatcher.
 * downloadFileImpl(url, …) derives the file name and suffix, then sends images to downloadImage
 * and everything else to the streaming file download. Non-GIF images are decoded to a Bitmap,
 * re-encoded and written to the gallery, while GIFs are downloaded as raw bytes and then copied
 * into the gallery. Download and save errors are caught and recorded by failTask in
 * ResultInfo.throwable, and getResult turns the finished ResultInfo into a success or failure
 * callback.
 */
package app.helper

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.fragment.app.FragmentActivity
import app.context.AppContext
import app.drawable.BitmapEncoder
import app.http.HttpHelper
import app.log.Logger
import app.log.Logger.i
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * @description: 下载助手。
 */
object DownloadHelper {

	/**
	 * Invoking this object as a function yields a fresh BatchTask with empty collections and state
	 * IDLE; defaultClient is created on first access and backs the helper's client.
	 */
	object DownloadOptionsDefault : () -> BatchTask {
		override fun invoke(): BatchTask {
			return BatchTask()
		}

		/** The client downloads may share. */
		val defaultClient: OkHttpClient by lazy { OkHttpClient() }
	}


	/**
	 * Uses the given activity for the storage permission request; when permission is refused it
	 * shows a toast and returns null without downloading.
	 */
	suspend fun downloadFile(activity: FragmentActivity, fileUrl: String, fileName: String, callback: suspend (bytesRead: Long, contentLength: Long) -> Unit): ResultInfo? {
		return withPermission(activity) {
			downloadFileImpl(fileUrl, false, fileName, callback)
		}
	}

	/**
	 * @return 返回值不一定 [ResultInfo] 是否允许不使用内置提示
	 */
	private suspend fun <T> withPermission(
		activity: FragmentActivity,
		isShowToast: Boolean = true,
		block: suspend () -> T
	): T? = withContext(Dispatchers.Main) {
		// The permission request runs on Main because it needs the activity; only after it
		// succeeds does the block move to the IO dispatcher.
		if (!FileCheck.requestStoragePermission(activity)) {
			i("存储卡读写权限获取失败")
			if (isShowToast) {
				Utils.showMsg("存储卡读写权限获取失败")
			}
			// A null result here cannot be told apart from a block that itself returns null.
			return@withContext null
		}
		return@withContext withContext(Dispatchers.IO) {
			block()
		}
	}


    /**
     * One instance is shared by every step of a single download: steps fill file, albumFile and
     * the flags in place, and a non-null throwable marks failure for getResult.
     */
    data class ResultInfo(
        var file: File? = null,
        var fileName: String = "",
        var suffix: String = "",
        var isImage: Boolean = false,
        var isGif: Boolean = false,
        var albumFile: File? = null,
        var throwable: Throwable? = null,
        var isBatch: Boolean = false
    ) {
        /**
         * Falls back to a cache file named after fileName, so fileName must be set before the
         * first call; the download paths store the File back into file only on success.
         */
        fun getOrCreateFile(): File {
            return file ?: FileCache.fileInAppCache(fileName)
        }
    }

    // 常用扩展名
    private val imageExtensions = listOf("bmp", "gif", "png", "jpg", "jpeg")
    private val gifExtensions = listOf("gif")

    enum class DownloadState { IDLE, DOWNLOADING, PAUSED, ERROR, FINISHED }

    /**
     * Bookkeeping for a batch; the queue, map and state reference are concurrent types, while jobs
     * is a plain list.
     */
    data class BatchTask(
        val idleTasks: ConcurrentLinkedQueue<Any> = ConcurrentLinkedQueue(),
        val downloadingTasks: ConcurrentHashMap<String, Any> = ConcurrentHashMap(),
        var state: AtomicReference<DownloadState> = AtomicReference(DownloadState.IDLE),
        val jobs: MutableList<Job> = mutableListOf()
    )

    private val mutex = Mutex()

    private val client: OkHttpClient by lazy {
        DownloadOptionsDefault.defaultClient
    }

    /**
     * 带权限的执行器
     */
    suspend fun <R> withPermission(showTip: Boolean = true, block: suspend () -> R): R? {
        // Runs the activity overload against the activity FileCheck.withTopActivity supplies; a
        // null result covers both a refused permission and a block returning null, and either case
        // shows the generic retry tip when showTip is set.
        val result = FileCheck.withTopActivity {
            withPermission(it, showTip, block)
        }
        if (result == null) {
            val tips = "下载失败请稍后重试"
            if (showTip) {
                Utils.showMsg(tips)
            }
            Logger.info(tips)
        }
        return result
    }

    /**
     * 下载文件
     */
    suspend fun downloadFile(
        url: String,
        fileName: String = "",
        callback: (suspend (bytesRead: Long, contentLength: Long) -> Unit)? = null
    ): ResultInfo? {
        // A refused permission with showTip true produces two messages: the permission toast and
        // then the retry tip.
        return withPermission {
            downloadFileImpl(url, false, fileName, callback)
        }
    }

    private suspend fun downloadFileImpl(
        url: String,
        isBatch: Boolean,
        fileName: String,
        callback: (suspend (bytesRead: Long, contentLength: Long) -> Unit)?
    ): ResultInfo {
        // Starts empty; only isBatch comes from the caller, and the steps below fill in the rest.
        val resultInfo = ResultInfo(
            file = null,
            fileName = "",
            suffix = "",
            isImage = false,
            isGif = false,
            albumFile = null,
            throwable = null,
            isBatch = isBatch
        )
        // An explicit fileName wins; otherwise the URL path without its query string becomes the
        // name.
        resultInfo.fileName = if (fileName.isNotEmpty()) fileName else FileUploadHelper.getPathWithoutQuery(url)
        resultInfo.suffix = FileUploadHelper.getFileExtension(resultInfo.fileName)

        // When the name has no extension, the URL's extension is appended. For example, fileName
        // "report" with URL extension "pdf" becomes "report.pdf" with suffix "pdf".
        if (resultInfo.suffix.isEmpty()) {
            resultInfo.suffix = FileUploadHelper.getFileExtension(url)
            resultInfo.fileName = "${resultInfo.fileName}.${resultInfo.suffix}"
        }

        // The route depends only on the suffix. Image suffixes go through downloadImage, which
        // saves to the gallery by default; all other suffixes are streamed to a file.
        resultInfo.isImage = isImageExtension(resultInfo.suffix)
        if (resultInfo.isImage) {
            resultInfo.isGif = gifExtensions.contains(resultInfo.suffix)
            return downloadImage(resultInfo, url, callback = callback)
        } else {
            return downloadFileImpl(resultInfo, url, callback = callback)
        }
    }

    /**
     * Streams the body into getOrCreateFile and sets resultInfo.file after the stream is closed. A
     * non-2xx response or any thrown error records a failure, while a missing body returns with
     * neither file nor throwable set, so getResult reports nothing.
     */
    private suspend fun downloadFileImpl(
        resultInfo: ResultInfo,
        url: String,
        millis: Long = 50,
        callback: (suspend (bytesRead: Long, contentLength: Long) -> Unit)? = null
    ): ResultInfo {
        runCatching {
            val request = HttpHelper.newRequest(url)
            request.connectTimeout(60, TimeUnit.MINUTES)
            request.readTimeout(50, TimeUnit.MINUTES)
            val response = request.await()
            if (response.isSuccessful) {
                val body = response.body ?: return@runCatching null
                val file = resultInfo.getOrCreateFile()
                file.deleteOnExit()
                val contentLength = body.contentLength()
                Logger.info("start-下载${resultInfo.fileName}:${contentLength / 1024}")
                body.byteStream().use { inputStream ->
                    var bytesRead = 0L
                    val buffer = ByteArray(8192)
                    val startTime = System.currentTimeMillis()
                    var lastTime = startTime
                    var finished = false
                    BufferedOutputStream(FileOutputStream(file), 8192).use { outputStream ->
                        callback?.invoke(bytesRead, contentLength)
                        var read = inputStream.read(buffer)
                        while (read != -1) {
                            outputStream.write(buffer, 0, read)
                            bytesRead += read
                            val now = System.currentTimeMillis()
                            // 每隔 millis 毫秒回调一次进度
                            if (now - lastTime >= millis) {
                                lastTime = now
                                // finished changes only on these throttled reports, so it records
                                // whether the last value reported was already the full length.
                                finished = bytesRead == contentLength
                                callback?.invoke(bytesRead, contentLength)
                            }
                            read = inputStream.read(buffer)
                        }
                    }
                    Logger.info("end-下载${resultInfo.fileName}:${contentLength / 1024}")
                    // A non-batch download that took under 500 ms suspends a further 500 ms before
                    // the final progress report.
                    waitForDelay(resultInfo, startTime)
                    // 最后一次进度未回调时补发完成进度
                    if (!finished && bytesRead == contentLength) {
                        // Example: a 10000-byte body read in two chunks within 50 ms reports (0,
                        // 10000) and then (10000, 10000) here. With an unknown length of -1, this
                        // call is skipped.
                        callback?.invoke(bytesRead, contentLength)
                    }
                }
                resultInfo.file = file
            } else {
                Logger.info("请求失败:$resultInfo")
                failTask(resultInfo, "下载失败")
            }
        }.onFailure {
            it.printStackTrace()
            failTask(resultInfo, "下载失败")
        }
        return resultInfo
    }

    /**
     * 下载图片
     */
    private suspend fun downloadImage(
        resultInfo: ResultInfo,
        url: String,
        saveGallery: Boolean = true,
        isBatch: Boolean = false,
        callback: (suspend (bytesRead: Long, contentLength: Long) -> Unit)? = null
    ): ResultInfo {
        // Non-GIF images are decoded and re-encoded as Bitmaps. GIFs take the file download
        // instead, because BitmapFactory decodes only one frame of a GIF.
        if (!resultInfo.isGif || isBatch) {
            runCatching {
                val request = HttpHelper.newRequest(url)
                request.connectTimeout(60, TimeUnit.MINUTES)
                request.readTimeout(50, TimeUnit.MINUTES)
                val response = request.await()
                if (!response.isSuccessful) {
                    failTask(resultInfo, "图片下载失败")
                    // Leaves only the runCatching block; the function still returns resultInfo
                    // carrying the failure.
                    return@runCatching Unit
                }
                // A null body leaves resultInfo without a file or a throwable.
                val inputStream = response.body?.byteStream() ?: return@runCatching null
                inputStream.use {
                    saveBitmap(resultInfo, it, isBatch, saveGallery, callback)
                }
            }.onFailure {
                it.printStackTrace()
                failTask(resultInfo, "图片下载失败")
            }
            return resultInfo
        }
        // GIF 按文件下载后再保存到相册
        runCatching {
            // downloadFileImpl catches its own errors, so this runCatching catches what
            // saveToGallery throws, such as a failed copy before Android Q.
            val info = downloadFileImpl(resultInfo, url, callback = callback)
            saveToGallery(info, saveGallery)
        }.onFailure {
            it.printStackTrace()
            if (saveGallery) {
                failTask(resultInfo, "保存相册失败")
            }
        }
        return resultInfo
    }

    private fun getCompressFormat(bitmap: Bitmap): Bitmap.CompressFormat {
        // Bitmaps that BitmapEncoder.isOpaque accepts are encoded as JPEG, which has no alpha
        // channel; all others are encoded as PNG.
        return if (BitmapEncoder.isOpaque(bitmap)) {
            Bitmap.CompressFormat.JPEG
        } else {
            Bitmap.CompressFormat.PNG
        }
    }

    /**
     * Keeps the aspect ratio, fitting the width when it exceeds maxWidth and the height otherwise.
     * For example, 800x1000 gives 400x500 (factor 0.5), and 300x1600 gives 150x800 (factor 0.5).
     * If scaleBitmap returns null, the original is kept.
     */
    private fun calculateBitmapScaleSize(bitmap: Bitmap, maxWidth: Int = 400, maxHeight: Int = 800): Bitmap {
        return if (bitmap.width > maxWidth || bitmap.height > maxHeight) {
            val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
            val (newWidth, newHeight) = if (bitmap.width > maxWidth) {
                val width = maxWidth.toFloat()
                val height = width / aspectRatio
                Pair(width, height)
            } else {
                val height = maxHeight.toFloat()
                val width = height * aspectRatio
                Pair(width, height)
            }
            val scaledWidth = newWidth / bitmap.width
            val scaledHeight = newHeight / bitmap.height
            with(BitmapSaver) { bitmap.scaleBitmap(scaledWidth, scaledHeight, true) } ?: bitmap
        } else {
            bitmap
        }
    }

    /**
     * Writes the first encoding that fits targetFileSize to file, recycles the input and returns a
     * bitmap decoded from those bytes, so the caller must use the returned bitmap and not the one
     * passed in.
     */
    @Throws(IOException::class)
    private fun scaleBitmap2FileSize(bitmap: Bitmap, file: File, targetFileSize: Int = 80 * 1024): Bitmap {
        ByteArrayOutputStream().use { baos ->
            var quality = 100
            var byteArray: ByteArray
            // Quality steps through 100, 95, …, 5; after 5 it becomes 0, is clamped to 1 and the
            // loop exits, so at most 20 encodings are tried. PNG ignores quality, so non-opaque
            // bitmaps give the same size on every pass.
            do {
                bitmap.compress(getCompressFormat(bitmap), quality, baos)
                byteArray = baos.toByteArray()
                quality -= 5
                quality = quality.coerceAtLeast(1)
                // Reset so the next pass does not append to the previous encoding.
                baos.reset()
            } while (byteArray.size > targetFileSize && quality > 1)
            FileOutputStream(file).use {
                it.write(byteArray)
                it.flush()
            }
            val options = BitmapFactory.Options()
            // If even quality 5 is too big, the returned bitmap is decoded subsampled while the
            // file keeps the full bytes. For example, 320 KB against 80 KB gives sqrt(4) = 2,
            // which halves each dimension, while a ratio of 1.1 rounds to 1, which means no
            // subsampling.
            if (byteArray.size > targetFileSize) {
                val sampleSize =
                    sqrt((byteArray.size.toDouble() / targetFileSize.toDouble())).roundToInt()
                options.inSampleSize = sampleSize
            }
            Utils.recycleBitmap(bitmap)
            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, options)
        }
    }

    private fun isImageExtension(extension: String): Boolean {
        // The extension is lowercased first, so "JPG" counts as an image.
        return imageExtensions.indexOf(extension.lowercase(Locale.getDefault())) > -1
    }

    /**
     * 保存图片到指定文件，待相册插入完成后回调
     */
    private suspend fun saveBitmap(
        resultInfo: ResultInfo,
        inputStream: InputStream,
        isBatch: Boolean,
        saveGallery: Boolean,
        callback: (suspend (bytesRead: Long, contentLength: Long) -> Unit)?
    ) {
        // Data that cannot be decoded returns with neither file nor throwable set. Progress is
        // then reported as steps out of 2: 0 before encoding, 1 before a gallery save, and 2 at
        // the end.
        var bitmap = BitmapFactory.decodeStream(inputStream) ?: return
        val file = resultInfo.getOrCreateFile()
        callback?.invoke(0L, 2L)
        val startTime = System.currentTimeMillis()
        val format = getCompressFormat(bitmap)
        if (isBatch) {
            // Batch images are shrunk by calculateBitmapScaleSize and then fitted to about 80 KB.
            // On any failure the original bitmap is kept and file stays unset.
            bitmap = runCatching {
                scaleBitmap2FileSize(calculateBitmapScaleSize(bitmap), file)
            }.onSuccess {
                resultInfo.file = file
            }.getOrDefault(bitmap)
        } else if (with(BitmapSaver) { bitmap.compressToFile(file, format, 100) }) {
            resultInfo.file = file
        }
        // Gives a non-batch save that took under 100 ms a 100 ms delay.
        waitForDelay(resultInfo, startTime, 100)
        if (saveGallery) {
            callback?.invoke(1L, 2L)
            // save2Album records gallery failures instead of rethrowing them, so the final
            // progress step still fires.
            save2Album(resultInfo, bitmap, format, startTime)
        } else {
            Utils.recycleBitmap(bitmap)
        }
        callback?.invoke(2L, 2L)
    }

    /**
     * Copies an already downloaded file into DCIM/<package name>; it does nothing unless
     * saveGallery is true and the download produced a file.
     */
    private fun saveToGallery(resultInfo: ResultInfo, saveGallery: Boolean): ResultInfo {
        if (saveGallery) {
            val file = resultInfo.file
            if (file != null) {
                val packageName = AppContext.context.packageName
                // Before Android Q the file is copied into the public directory and a media scan
                // makes it visible. From Q on, scoped storage means the write goes through
                // MediaStore.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val dirPath = FileCache.getPublicDir(Environment.DIRECTORY_DCIM).path + "/" + packageName
                    val albumFile = FileCache.fileInPath(resultInfo.fileName, dirPath, createFile = true)
                    FileUtils.copy(file, albumFile)
                    FileUtils.scanMediaFile(albumFile)
                    resultInfo.albumFile = albumFile
                } else {
                    val values = ContentValues()
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, resultInfo.fileName)
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/*")
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + packageName)
                    // IS_PENDING = 1 hides the new item from other apps until its bytes are
                    // written; the copy below clears it back to 0.
                    values.put(MediaStore.Images.Media.IS_PENDING, 1)
                    // Uses the external media collection when external storage is mounted,
                    // otherwise the internal one.
                    val uri: Uri = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else {
                        MediaStore.Images.Media.INTERNAL_CONTENT_URI
                    }
                    val contentResolver = AppContext.context.contentResolver
                    val insertUri = contentResolver.insert(uri, values)
                    if (insertUri != null) {
                        runCatching {
                            contentResolver.openOutputStream(insertUri)?.use { outputStream ->
                                BufferedInputStream(FileInputStream(file), 8192).use { inputStream ->
                                    val buffer = ByteArray(8192)
                                    var len = 0
                                    while (len != -1) {
                                        len = inputStream.read(buffer)
                                        if (len != -1) {
                                            outputStream.write(buffer, 0, len)
                                        }
                                    }
                                }
                                // The values are cleared so the update changes only IS_PENDING and
                                // does not resend the name, type and path.
                                values.clear()
                                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                                contentResolver.update(insertUri, values, null, null)
                                resultInfo.albumFile = MediaUriResolver.uriToFile(insertUri)
                            }
                        }.onFailure {
                            it.printStackTrace()
                            failTask(resultInfo, "保存相册失败")
                            // Removes the half-written MediaStore row so no pending entry remains.
                            contentResolver.delete(insertUri, null, null)
                        }
                    } else {
                        Logger.info("获取Uri失败")
                        failTask(resultInfo, "保存相册失败")
                    }
                }
            }
        }
        return resultInfo
    }

    /**
     * Writes the bitmap to the gallery at quality 100. If the save started less than 500 ms ago, a
     * non-batch task then waits 500 ms. Any error is recorded rather than rethrown.
     */
    private suspend fun save2Album(resultInfo: ResultInfo, bitmap: Bitmap, format: Bitmap.CompressFormat, time: Long) {
        try {
            resultInfo.albumFile = with(BitmapSaver) { bitmap.saveToGallery(format, 100, true) }
            waitForDelay(resultInfo, time)
        } catch (e: Throwable) {
            e.printStackTrace()
            failTask(resultInfo, "保存相册失败")
        }
    }

    /**
     * 获取结果
     */
    suspend fun getResult(resultInfo: ResultInfo, callback: suspend (ResultInfo, Boolean, String) -> Unit): ResultInfo {
        // Checked in order: a recorded failure wins, then an image with a valid albumFile, then
        // any valid file. If none applies, the callback is never invoked, for example after a
        // missing body.
        val throwable = resultInfo.throwable
        if (throwable != null) {
            callback(resultInfo, false, throwable.message ?: "下载失败")
        } else if (resultInfo.isImage && resultInfo.albumFile?.isValidFile == true) {
            callback(resultInfo, true, "保存相册成功")
        } else if (resultInfo.file?.isValidFile == true) {
            callback(resultInfo, true, "下载成功")
        }
        return resultInfo
    }

    /**
     * Only the message matters to getResult; a later failure overwrites an earlier one.
     */
    private fun failTask(resultInfo: ResultInfo, msg: String) {
        resultInfo.throwable = NullPointerException(msg)
    }

    /**
     * Waits the full delayTime rather than the remainder. With the default 500 ms, an operation
     * that took 120 ms ends about 620 ms after startTime. Batch tasks never wait.
     */
    private suspend fun waitForDelay(resultInfo: ResultInfo, startTime: Long, delayTime: Long = 500) {
        val consume = System.currentTimeMillis() - startTime
        if (!resultInfo.isBatch && consume < delayTime) {
            delay(delayTime)
        }
    }

}
