/*
 * Lets the user pick files through one of two routes, each ending in a callback that receives a
 * success flag and a list of FileItem records. The system route sends an open-document intent
 * through a suspending launcher. It gathers the returned URIs and then queries the content
 * resolver for each one's MIME type, size and display name. The gallery route suspends until the
 * PictureSelector listener hands back the chosen media. Both routes run inside
 * CoroutineHelper.runBlock and fill in each item's extension from its MIME type.
 */
package app.helper

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import app.common.support.MimeUtils
import app.context.AppContext
import app.result.Result
import com.fenlenor.android.startActivityResult
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object FileSelectHelper {

    /**
     * Checks file permission before opening the picker and shows a message if it is refused. If
     * runBlock yields null, the callback gets false and a second message is shown; the message is
     * shown even when there is no callback.
     */
    suspend fun chooseFileBySys(
        maxCount: Int,
        tag: String,
        mimeType: String,
        callback: (suspend ((success: Boolean, List<FileItem>?) -> Unit))? = null,
    ) {

        CoroutineHelper.runBlock {

            if (!CoroutineHelper.checkFilePermission(this)) {

                Utils.showMsg("获取文件权限失败")
                return@runBlock callback?.invoke(false, null)
            }
            chooseFileBySysImpl(this::startActivityResult, maxCount, tag, mimeType, callback)
        } ?: (callback?.invoke(false, null)).also {
            Utils.showMsg("选择文件失败,请稍后再试")
        }
    }

    /**
     * The page's type names in lowercase; here only ALL is read, as "all", matched against mimeType.
     */
    enum class MediaType {
        IMAGE,
        VIDEO,
        ALL,
    }

    /**
     * The launcher is passed in as a function reference, so this method only builds the intent and
     * reads back its result. A null result intent, which is the outcome of a cancelled picker,
     * reports failure.
     */
    private suspend fun chooseFileBySysImpl(
        launcher: suspend (intent: Intent) -> Result<Intent?>,
        maxCount: Int,
        tag: String,
        mimeType: String,
        callback: (suspend ((success: Boolean, List<FileItem>?) -> Unit))? = null,

        ) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            // Limits the picker to documents that can be opened as streams, which the resolver
            // queries below depend on.
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (mimeType == MediaType.ALL.name.lowercase(Locale.ROOT)) "*/*" else mimeType

            // maxCount only decides whether multiple selection is offered. The number of URIs
            // returned is not cut down to maxCount.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
        }

        val activityResult = launcher.invoke(intent)
        val resultIntent = activityResult.value

        if (resultIntent == null) {
            callback?.invoke(false, null)
            return
        }

        val uri = resultIntent.data
        val clipData = resultIntent.clipData

        val uriList = ArrayList<Uri>()

        // A single pick comes back in data, and a multiple pick comes back in clipData. When data
        // is present, clipData is not read.
        if (uri != null) {

            uriList.add(uri)
        } else if (clipData != null) {

            val size = clipData.itemCount
            if (size > 0) {
                for (i in 0 until size) {
                    uriList.add(clipData.getItemAt(i).uri)
                }
            }
        }

        if (uriList.isEmpty()) {

            callback?.invoke(false, null)
            return
        }

        val list = ArrayList<FileItem>()

        // When query returns null for a URI, that URI produces no item, so the list can end up
        // shorter than uriList.
        uriList.forEach { uri ->

            AppContext.application
                .contentResolver
                .query(
                    uri,
                    arrayOf(
                        MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                    ),
                    null,
                    null,
                    null
                )?.apply {

                    // use closes the cursor once the block finishes. The result of moveToFirst is
                    // not checked.
                    use {
                        moveToFirst()

                        var fileMimeType: String? = null
                        // Stays at 0 when the provider has no SIZE column.
                        var fileSize = 0L

                        var columnIndex = getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                        if (columnIndex != -1) {
                            fileMimeType = getString(columnIndex)
                        }
                        if (fileMimeType == null) {
                            fileMimeType = "*/*"
                        }

                        columnIndex = getColumnIndex(MediaStore.MediaColumns.SIZE)
                        if (columnIndex != -1) {
                            fileSize = getLong(columnIndex)
                        }

                        val fileItem = FileItem(
                            null,
                            uri,
                            fileMimeType,
                            fileSize,
                            null,
                            tag,
                        )

                        fileItem.extension = MimeUtils.extensionForMimeType(fileMimeType)

                        // Fall back to the item's path when the provider gives no display name
                        var name = FileUploadHelper.getPathWithoutQuery(fileItem.path)

                        columnIndex = getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                        if (columnIndex != -1) {
                            // Replaces the path-based name whenever the column exists, even if the
                            // stored value is null.
                            name = getString(columnIndex)
                        }

                        fileItem.name = name

                        list.add(fileItem)
                    }
                }
        }

        // Success is true when at least one URI yielded a resolver row. The list is handed over
        // even when it is empty.
        callback?.invoke(list.isNotEmpty(), list)
    }

    suspend fun chooseImageOrVideo(
        isImage: Boolean,
        maxCount: Int,
        tag: String,
        callback: suspend ((success: Boolean, List<FileItem>?) -> Unit),
    ) {
        // Unlike the system route, this one does not check permission first, and the callback is
        // required.
        CoroutineHelper.runBlock {

            // Wraps the listener in a coroutine so the selection can be awaited. Each of onCancel
            // and onResult resumes the coroutine once.
            val list = suspendCoroutine {
                PictureSelector.create(this).openGallery(if (isImage) SelectMimeType.TYPE_IMAGE else SelectMimeType.TYPE_VIDEO).apply {
                    isDisplayCamera(false)
                    isGif(false)
                    setImageEngine(GlideImageLoader())
                    // For example, maxCount 1 gives SINGLE mode with a limit of 1, and maxCount 9
                    // gives MULTIPLE mode with a limit of 9.
                    setSelectionMode(if (maxCount > 1) SelectModeConfig.MULTIPLE else SelectModeConfig.SINGLE)
                    setMaxSelectNum(maxCount)
                    forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onCancel() {
                            it.resume(emptyArray())
                        }

                        override fun onResult(mediaList: ArrayList<LocalMedia>) {
                            it.resume(mediaList.toTypedArray())
                        }
                    })
                }
            }

            // The empty array from onCancel() lands here, and it reports success with a null list, unlike
            // the system picker path.
            if (list.isEmpty()) {
                callback.invoke(true, null)
            } else {

                val fileList = ArrayList<FileItem>()
                list.forEach {

                    // Here the item is built from the library's real path and file name instead of
                    // a URI, with the URI slot left null.
                    fileList.add(
                        FileItem(
                            it.realPath,
                            null,
                            it.mimeType,
                            it.size,
                            it.fileName,
                            tag,
                        ).also { item ->

                            item.extension = MimeUtils.extensionForMimeType(it.mimeType)
                        }
                    )
                }

                // This route reports true on every path, so callers can only tell a cancel apart
                // by the null list.
                callback.invoke(true, fileList)
            }
        }
    }

}
