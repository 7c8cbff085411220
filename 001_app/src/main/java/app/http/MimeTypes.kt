package app.http

import app.context.AppContext
import app.crash.json.JsonConverter
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

object MimeTypes {

    /**
     * Loaded from assets on first use; needs the application context to be available by then.
     */
    private val mimeTypes by lazy {
        val context = AppContext.get()
        context.resources.assets.open("mimeType.json").use {
            JsonConverter.fromStream(it, Map::class.java, String::class.java)
        }
    }

    fun matches(mediaType: MediaType, type: MediaType): Boolean {
        if (!type.type.equals(mediaType.type, ignoreCase = true) && type.type != "*") {
            return false
        }
        return type.subtype.equals(mediaType.subtype, ignoreCase = true) || type.subtype == "*"
    }

    val defaultMimeType: MediaType = "*/*".toMediaType()


}
