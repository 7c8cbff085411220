/*
 * Routes a share request to either the WX scenes or the system chooser, based on its scene and
 * content type. The outcome is reported through a Boolean callback, where false means nothing was
 * shared. For WX images, getFirstUrl picks the entity's first URL, and that file is downloaded
 * into a cache keyed by an MD5 of the URL before it reaches the sender. System shares build an
 * ACTION_SEND or ACTION_SEND_MULTIPLE intent and open a chooser from the application context.
 * Failure callbacks from background downloads are switched back to the main dispatcher.
 */
package app.helper

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.context.AppContext
import app.context.Base64Codec
import app.context.Md5Hasher
import app.http.HttpHelper
import app.log.Logger
import com.evmedex.finance.view.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

object ShareHelper {
    // Matches inline images: group 1 is the extension, group 2 the base64 payload
    private val dataUriRegex = Regex("data:image/(\\w+);base64,(.+)")

    /**
     * Dispatches on the scene, then on the content type. Every unsupported pair ends in cb(false),
     * and onlyReport also shows a message. On these paths the callback runs synchronously; on
     * download and system paths it may run later.
     */
    fun shareToPlatform(shareEntity: ShareEntity, cb: (Boolean) -> Unit) {
        Logger.debug("share:$shareEntity")
        when (shareEntity.category) {
            ShareScene.WX_TIME_LINE -> {
                when (shareEntity.contentType) {
                    ShareContentType.MINI_PROGRAM -> {
                        onlyReport(cb)
                    }

                    ShareContentType.FILE -> {
                        onlyReport(cb)
                    }

                    else -> {
                        shareToWX(shareEntity, cb)
                    }
                }
            }

            ShareScene.WX_SESSION -> {
                when (shareEntity.contentType) {
                    ShareContentType.FILE -> {
                        onlyReport(cb)
                    }

                    else -> {
                        shareToWX(shareEntity, cb)
                    }
                }
            }

            ShareScene.WX_WORK_SESSION -> {
                shareToWXWork(shareEntity, cb)
            }

            ShareScene.SYSTEM -> {
                when (shareEntity.contentType) {
                    ShareContentType.IMAGE, ShareContentType.TEXT -> {
                        // System image and text shares run in the app-wide scope on the main
                        // dispatcher, so this call returns before the share finishes.
                        App.appScope.launch(Dispatchers.Main) {
                            ShareCoroutine(cb, shareEntity)()
                        }
                    }

                    else -> {
                        onlyReport(cb)
                    }
                }
            }
        }
    }

    /**
     * Posts a fixed user-facing message, then reports failure.
     */
    private fun onlyReport(cb: (Boolean) -> Unit) {
        Utils.postMsg("暂不支持该分享类型")
        cb.invoke(false)
    }

    private fun shareToWX(shareEntity: ShareEntity, cb: (Boolean) -> Unit) {
        // Only WX_TIME_LINE counts as timeline; any other scene reaching here is sent as a session
        // share.
        val isSceneTimeLine = shareEntity.category == ShareScene.WX_TIME_LINE
        when (shareEntity.contentType) {
            ShareContentType.MINI_PROGRAM -> {
                getFileByUrl(shareEntity, cb, ShareMiniProgramCallback(shareEntity, cb))
            }

            ShareContentType.FILE -> {
                onlyReport(cb)
            }

            ShareContentType.IMAGE -> {
                // Images need a local file first. getFileByUrlThen downloads the first URL and
                // hands the File to the WX coroutine, or calls cb(false) if there is no URL or the
                // download fails.
                getFileByUrlThen(shareEntity, cb, ShareWxCoroutine(shareEntity, isSceneTimeLine, cb)::invoke)
            }

            ShareContentType.TEXT -> {
                WeChatSender.shareText(
                    shareEntity.title,
                    shareEntity.desc,
                    shareEntity.msg,
                    shareEntity.thumbData,
                    isSceneTimeLine,
                    cb
                )
            }

            ShareContentType.VIDEO -> {
                // The video and web page callbacks receive the raw first URL string; nothing is
                // downloaded here.
                getFileByUrl(
                    shareEntity,
                    cb,
                    ShareVideoCallback(shareEntity, isSceneTimeLine, cb)
                )
            }

            ShareContentType.WEB_PAGE -> {
                getFileByUrl(
                    shareEntity,
                    cb,
                    ShareWebPageCallback(shareEntity, isSceneTimeLine, cb)
                )
            }
        }
    }

    private fun shareToWXWork(shareEntity: ShareEntity, cb: (Boolean) -> Unit) {
        // Work-session sharing reports failure at once, without the message that onlyReport shows.
        cb.invoke(false)
    }

    /**
     * Matching is exact and case-sensitive, so an unknown string such as "Image" yields null.
     */
    fun parseType(value: String): ShareContentType? = when (value) {
        "miniProgram" -> ShareContentType.MINI_PROGRAM
        "file" -> ShareContentType.FILE
        "image" -> ShareContentType.IMAGE
        "text" -> ShareContentType.TEXT
        "video" -> ShareContentType.VIDEO
        "webPage" -> ShareContentType.WEB_PAGE
        else -> null
    }

    /**
     * Known names map directly. For any other value, timeLineOpen decides: null gives null, true
     * gives WX_TIME_LINE and false gives WX_SESSION, so parseTarget("", false) returns WX_SESSION.
     */
    fun parseTarget(value: String, timeLineOpen: Boolean?): ShareScene? {
        return when (value) {
            "system" -> ShareScene.SYSTEM
            "wxTimeline" -> ShareScene.WX_TIME_LINE
            "wxSession" -> ShareScene.WX_SESSION
            "wxworkSession" -> ShareScene.WX_WORK_SESSION
            else -> {
                if (timeLineOpen == null) return null
                if (timeLineOpen) {
                    ShareScene.WX_TIME_LINE
                } else {
                    ShareScene.WX_SESSION
                }
            }
        }
    }

    /**
     * Used as the onUrl of getFileByUrl, this fetches the file on the IO dispatcher and passes it
     * to onFile. Otherwise it calls onFail(false) on the main dispatcher.
     */
    class FileUrlCallback(
        private val onFail: (Boolean) -> Unit,
        private val onFile: suspend (File) -> Unit
    ) : (String) -> Unit {
        override fun invoke(url: String) {
            App.appScope.launch(Dispatchers.IO) {
                try {
                    // The cache name is the MD5 of the URL after getPathWithoutQuery, so the same
                    // value maps to the same cached file on later shares.
                    val md5 = Md5Hasher.instance.digestString(
                        FileUploadHelper.getPathWithoutQuery(
                            url
                        )
                    ).toString()
                    val file = downloadNetFile(url, md5)
                    val result = if (file.isValidFile) {
                        file
                    } else null
                    // result is null when isValidFile rejects the downloaded file, and that path
                    // reports failure just as an exception does.
                    if (result == null) {
                        setFail(onFail)
                    } else {
                        onFile.invoke(result)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    setFail(onFail)
                }
            }
        }
    }

    private suspend fun setFail(onFail: (Boolean) -> Unit) {
        withContext(Dispatchers.Main) {
            onFail.invoke(false)
        }
    }

    /**
     * Returns false when there is nothing to share, when no URL yields a URI, or when any
     * exception occurs. True only means the chooser was started, not that the user completed the
     * share.
     */
    internal suspend fun share(text: String, urls: Array<String>): Boolean {
        try {
            if (text.isBlank() && urls.isEmpty()) {
                return false
            }
            val intent = Intent()
            // Without URLs the intent is plain text. With URLs it is an image intent, and the text
            // is added only when it is not blank.
            if (urls.isEmpty()) {
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT, text)
                intent.type = "text/plain"
            } else {
                val uris = withContext(Dispatchers.IO) {
                    ImageUrisLoader(urls)()
                }
                if (uris.isEmpty()) {
                    return false
                }
                intent.type = "image/*"
                // One URI uses ACTION_SEND with a single stream. For example, three URLs resolving
                // to two URIs use ACTION_SEND_MULTIPLE with a list.
                if (uris.size == 1) {
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(Intent.EXTRA_STREAM, uris.first())
                } else {
                    intent.action = Intent.ACTION_SEND_MULTIPLE
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                }
                if (text.isNotBlank()) {
                    intent.putExtra(Intent.EXTRA_TEXT, text)
                }
            }
            val chooser = Intent.createChooser(intent, "分享到")
            // NEW_TASK is required because the activity is started from the application context,
            // not from an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            AppContext.appContext.startActivity(chooser)
            return true
        } catch (e: Exception) {
            Logger.debug(e)
            return false
        }
    }


    /**
     * Resolves each entry as a network URL, an inline data-URI image or a local path. Entries
     * whose file does not exist are dropped, so the list can be shorter than urls.
     */
    internal suspend fun getShareImages(urls: Array<String>): ArrayList<Uri> {
        val uris = ArrayList<Uri>()
        for (u in urls) {
            val file = when {
                u.isNetUrl -> {
                    val md5 = Md5Hasher.instance.digestString(
                        FileUploadHelper.getPathWithoutQuery(
                            u
                        )
                    ).toString()
                    downloadNetFile(u, md5)
                }
                else -> {
                    // find matches anywhere in the string, not only at its start.
                    val matchResult = dataUriRegex.find(u)?.groupValues
                    if (matchResult == null) {
                        File(u)
                    } else {
                        val extName = matchResult[1]
                        val base64 = matchResult[2]
                        val bytes = Base64Codec.instance.decode(base64)
                        val path = AppContext.appContext.cacheDir.path
                        // The decoded image goes to the cache directory, named by the MD5 of the
                        // payload plus the captured extension. For example,
                        // data:image/png;base64,... becomes <md5>.png, overwriting any existing
                        // file of that name.
                        val fileName = Md5Hasher.instance.digestString(base64) + "." + extName
                        val file = File(path, fileName)
                        file.writeBytes(bytes)
                        file
                    }
                }
            }
            if (file.exists()) {
                // The package name serves as the FileProvider authority, so a provider must be
                // registered under it or getUriForFile throws.
                uris.add(FileProvider.getUriForFile(AppContext.appContext, AppContext.appContext.packageName, file))
            }
        }
        return uris
    }

    /**
     * Builds a content URI for this file and grants read access to one fixed package before
     * returning the URI as a string.
     */
    internal fun File.toShareUri(): String {
        val application = AppContext.appContext
        val authority = application.packageName
        val uri = FileProvider.getUriForFile(application, authority, this)
        application.grantUriPermission(
            "com.tencent.mm",
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        return uri.toString()
    }

    fun getFileByUrlThen(
        shareEntity: ShareEntity,
        onFail: (Boolean) -> Unit,
        block: suspend (File) -> Unit
    ) {
        // Wraps block in a FileUrlCallback, so the first URL is downloaded before block runs.
        getFileByUrl(shareEntity, onFail, FileUrlCallback(onFail, block))
    }

    /**
     * Reports failure synchronously when the entity has no usable first URL; otherwise onUrl
     * decides what happens next.
     */
    fun getFileByUrl(
        shareEntity: ShareEntity,
        onFail: (Boolean) -> Unit,
        onUrl: (String) -> Unit
    ) {
        val url = getFirstUrl(shareEntity)
        if (url != null) {
            onUrl.invoke(url)
        } else {
            onFail.invoke(false)
        }
    }

    fun getFirstUrl(shareEntity: ShareEntity): String? {
        // Only the first entry is considered, so an empty first entry gives null even if later
        // entries are filled.
        if (shareEntity.urls.isEmpty() || shareEntity.urls[0].isEmpty()) {
            return null
        }
        return shareEntity.urls[0]
    }

    /**
     * Returns the cached file if one exists under this name in the "share" area; otherwise it
     * downloads the body and writes it. If the body is null nothing is written, and the returned
     * file may not exist.
     */
    private suspend fun downloadNetFile(url: String, fileName: String): File {
        val file = FileCache.instance.getDownloadFile(fileName, "share")
        if (file.exists()) {
            return file
        }
        val bytes = HttpHelper.newRequest(url).await().body?.bytes()
        if (bytes != null) {
            file.writeBytes(bytes)
        }
        return file
    }
}
