package app.common.support

import android.webkit.MimeTypeMap

object MimeUtils {

    /**
     * A case-sensitive prefix test; null is never a video.
     */
    fun isVideoMimeType(mimeType: String?): Boolean = mimeType?.startsWith("video/") == true

    /** The usual file extension for [mimeType] ("image/jpeg" gives "jpg"), or null if unknown. */
    fun extensionForMimeType(mimeType: String?): String? =
        mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
}

/**
 * Null is never an image.
 */
fun String?.isImageMimeType(): Boolean = this?.startsWith("image/") == true
