package app.helper

import android.net.Uri
import app.common.support.MimeUtils

/**
 * A file picked by the user or taken by the camera, read from [uri] when it has one and else from
 * [path], and uploaded under [objectName]. The bridge files call it MediaItem and UploadItem.
 */
class FileItem(
    path: String? = null,
    val uri: Uri? = null,
    val mimeType: String,
    val size: Long,
    var name: String? = null,
    tag: String? = null,
) {
    /** The file's path; for an item read from a uri, the uri's text. */
    val path: String = path ?: getUriString()

    /** What the upload is for ("Upload" unless the page says otherwise). */
    val recordType: String? = tag

    /**
     * Must be set before objectName is first read; later changes do not alter the key.
     */
    var extension: String? = null

    val isVideo: Boolean get() = MimeUtils.isVideoMimeType(mimeType)

    /** The key the file is uploaded under; made once, after [extension] is known. */
    val objectName: String by lazy { FileCheck.createFileName(extension, recordType) }

    /**
     * Called while path is initialised, so it relies only on uri, which is set before it.
     */
    fun getUriString(): String = uri?.toString().orEmpty()
}
