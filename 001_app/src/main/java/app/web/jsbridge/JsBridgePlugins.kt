/*
 * Turns JSON requests from web pages into native actions (sharing, a location lookup, a token
 * update) and reports each outcome through a (Boolean, String) callback. For sharing, an extension
 * on NewJsBridgePluginManager casts its data to JSONObject and passes it to a plugin object. The
 * plugin's action resolves a channel with ShareHelper.parseTarget, builds a ShareEntity through a
 * content builder and hands it to ShareHelper.shareToPlatform. The location and token handlers are
 * suspend functions, and the location handler switches to Dispatchers.Main before calling back.
 */
package app.web.jsbridge

import android.content.Context
import app.common.AppInitializer
import app.helper.ShareScene
import app.helper.ShareEntity
import app.helper.ShareContentType
import app.helper.ShareHelper
import app.common.optStringList
import app.context.AppContext
import app.location.LocationHelper
import app.log.Logger
import app.storage.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds no state and builds a fresh action for every request, so concurrent calls never share
 * parsed JSON.
 */
object ShareWebPagePlugin {
    fun shareWebPage(json: JSONObject, callback: (Boolean, String) -> Unit) {
        ShareWebPageAction(json).shareWebPage(callback)
    }

class ShareWebPageAction(private val json: JSONObject) {
    fun shareWebPage(callback: (Boolean, String) -> Unit) {
        val category = json.optString("category")
        // A null friend means the key was absent, so parseTarget can tell "not given" apart from
        // false; a value that is present but not boolean reads as false.
        val friend = if (json.has("friend")) {
            json.optBoolean("friend")
        } else {
            null
        }
        // parseTarget returns null for a category it cannot map, and that null leads to the
        // failure branch below.
        val channel = ShareHelper.parseTarget(category, friend)
        val content = if (channel != null) {
            with(ShareWebPageContent) { json.toShareContent(channel) }
        } else {
            null
        }
        if (content != null) {
            // The callback fires from the share completion, so its string is "true" or "false" and
            // the bridge sees a text copy of the flag.
            ShareHelper.shareToPlatform(content) { success ->
                callback(success, success.toString())
            }
        }
        // no share channel for the category: report failure
        if (content == null) {
            // This fires synchronously on the caller's thread, unlike the success path, which
            // waits for shareToPlatform's completion.
            callback(false, false.toString())
        }
    }
}

}

fun NewJsBridgePluginManager.shareWebPage(callback: (Boolean, String) -> Unit) {
    // The cast throws ClassCastException when the bridge data is not a JSONObject, and nothing
    // here catches it.
    val jsonData = data as JSONObject
    ShareWebPagePlugin.shareWebPage(jsonData, callback)
}

internal object ShareWebPageContent {
    /**
     * Missing keys read as empty strings through optString, and the fifth ShareEntity argument is
     * always the empty string for web pages.
     */
    fun JSONObject.toShareContent(channel: ShareScene): ShareEntity {
        val titleValue = optString("title")
        val textValue = optString("desc")
        val url = optString("url")
        // An empty "url" yields an empty array, so ShareEntity never carries a blank link.
        val urls = if (url.isNotEmpty()) {
            arrayOf(url)
        } else {
            null
        } ?: emptyArray()
        val thumbData = optString("thumbData")
        return ShareEntity(
            channel,
            ShareContentType.WEB_PAGE,
            titleValue,
            textValue,
            "",
            urls,
            thumbData
        )
    }
}

fun NewJsBridgePluginManager.shareMiniProgram(callback: (Boolean, String) -> Unit) {
    val jsonData = data as JSONObject
    ShareMiniProgramPlugin.shareMiniProgram(jsonData, callback)
}
object ShareMiniProgramPlugin {
    fun shareMiniProgram(json: JSONObject, callback: (Boolean, String) -> Unit) {
        ShareMiniProgramAction(json).shareMiniProgram(callback)
    }

class ShareMiniProgramAction(private val json: JSONObject) {
    fun shareMiniProgram(callback: (Boolean, String) -> Unit) {
        val category = json.optString("category")
        // Unlike the web-page action, this always passes false for friend and reads no friend key.
        val channel = ShareHelper.parseTarget(category, false)
        val content = if (channel != null) {
            with(ShareMiniProgramContent) { json.toShareContent(channel) }
        } else {
            null
        }
        if (content != null) {
            ShareHelper.shareToPlatform(content) { success ->
                callback(success, success.toString())
            }
        }
        // no share channel for the category: report failure
        if (content == null) {
            callback(false, false.toString())
        }
    }
}

}

internal object ShareMiniProgramContent {
    fun JSONObject.toShareContent(channel: ShareScene): ShareEntity {
        val titleValue = optString("title")
        val textValue = optString("desc")
        // The mini program link comes from "webpageUrl", not "url"; an empty value gives an empty
        // array, as with web pages.
        val url = optString("webpageUrl")
        val urls = if (url.isNotEmpty()) {
            arrayOf(url)
        } else {
            null
        } ?: emptyArray()
        val thumbData = optString("thumbData")
        // A missing or non-numeric miniprogramType becomes 0.
        val miniprogramType = optInt("miniprogramType", 0)
        val userName = optString("userName")
        val path = optString("path")
        return ShareEntity(
            channel,
            ShareContentType.MINI_PROGRAM,
            titleValue,
            textValue,
            "",
            urls,
            thumbData,
            miniprogramType,
            userName,
            path
        )
    }
}

fun NewJsBridgePluginManager.shareImages(callback: (Boolean, String) -> Unit) {
    val jsonData = data as JSONObject
    ShareImagesPlugin.shareImages(jsonData, callback)
}

object ShareImagesPlugin {
    fun shareImages(json: JSONObject, callback: (Boolean, String) -> Unit) {
        ShareImageAction(json).shareImages(callback)
    }

class ShareImageAction(private val json: JSONObject) {
    fun shareImages(callback: (Boolean, String) -> Unit) {
        val category = json.optString("category")
        // Like mini programs, images always pass false for friend.
        val channel = ShareHelper.parseTarget(category, false)
        val content = if (channel != null) {
            with(ShareImageContent) { json.toShareContent(channel) }
        } else {
            null
        }
        if (content != null) {
            ShareHelper.shareToPlatform(content) { success ->
                callback(success, success.toString())
            }
        }
        // no share channel for the category: report failure
        if (content == null) {
            callback(false, false.toString())
        }
    }
}

}

internal object ShareImageContent {
    fun JSONObject.toShareContent(channel: ShareScene): ShareEntity {
        // content type falls back to IMAGE when it is missing or unknown
        val contentType = ShareHelper.parseType(optString("contentType")) ?: ShareContentType.IMAGE
        val titleValue = optString("title")
        val textValue = optString("msg")
        // Both this and the text above read "msg", so the same string is passed in the text and
        // images positions of ShareEntity.
        val imagesValue = optString("msg")
        // A missing "images" key gives an empty array, never null, so ShareEntity always receives
        // an array.
        val urls = optStringList("images")?.toTypedArray() ?: emptyArray()
        val thumbData = optString("thumbData")
        return ShareEntity(
            channel,
            contentType,
            titleValue,
            textValue,
            imagesValue,
            urls,
            thumbData
        )
    }
}

/**
 * requireContext throws when the fragment is detached, and the catch below turns that into a
 * failed callback carrying the exception text.
 */
suspend fun NewJsBridgePluginManager.getLocation(callback: (Boolean, String) -> Unit) {
    try {
        val context: Context = mFragment.requireContext()
        // Because this is a suspending lookup, the code may resume off the main thread, which is
        // why every callback below is wrapped in withContext(Dispatchers.Main).
        val result = LocationHelper.getAMapLocation(context)
        if (result is LocationHelper.LocationResult.Success) {
            val location = JSONObject().apply {
                // Latitude and longitude are stored as JSON numbers, so the page gets an object
                // such as {"latitude":31.2,"longitude":121.5}.
                put("latitude", result.latitude)
                put("longitude", result.longitude)
            }
            withContext(Dispatchers.Main) {
                callback(true, location.toString())
            }
        } else {
            withContext(Dispatchers.Main) {
                // Any result that is not Success gets this one fixed message, so the page cannot
                // tell different failures apart.
                callback(false, "定位失败")
            }
        }
    } catch (e: Exception) {
        // The exception is logged before the failure is reported, and its toString becomes the
        // callback data.
        Logger.error(e)
        withContext(Dispatchers.Main) {
            callback(false, e.toString())
        }
    }
}

// Delivers a handler result on the main thread.
internal suspend fun NewJsBridgePluginManager.callback(
    success: Boolean,
    data: String,
    callback: (Boolean, String) -> Unit
) {
    // The caller stays suspended until the callback has run on the main thread.
    return withContext(Dispatchers.Main) {
        callback(success, data)
    }
}

suspend fun NewJsBridgePluginManager.updateToken(token: String) {
    // The current token is read before the write so that it can be written back if setValue
    // throws.
    val value = TokenStore.token.value()
    try {
        TokenStore.token.setValue(token)
    } catch (e : Exception) {
        Logger.error(e)
        // restore the previous token
        TokenStore.token.setValue(value)
    }
    // Initialization runs after both a successful write and a restore, with the application
    // context and not the fragment's.
    AppInitializer.init(AppContext.get().applicationContext)
}
