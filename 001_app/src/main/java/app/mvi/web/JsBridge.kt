package app.mvi.web

import android.content.Context
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import app.lifecycle.NavigationBarUtil
import app.lifecycle.StatusBarUtil
import app.draw.pxToDp
import app.log.Logger
import app.context.AppContext
import app.context.RandomUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.net.URLDecoder

/**
 * evaluateJs is already called from init, so the lambda must work while the bridge is still being
 * constructed.
 */
class JsBridge(val evaluateJs: (String) -> Unit) {

    val plugins = mutableMapOf<String, (arg: Any?, callback: String?) -> String?>()
    /**
     * Consulted only when no plugin is registered under the requested name.
     */
    var jsPluginHandler: ((name: String, arg: Any?, callback: String?) -> String?)? = null

    val resolveCallbacks = mutableMapOf<String, (Boolean, String?) -> Unit>()
    val rejectCallbacks = mutableMapOf<String, (Boolean, String?) -> Unit>()

    companion object {
        // find searches anywhere in the string. The method name is word characters only, and
        // everything after "?q=" is the encoded payload.
        val BRIDGE_PATTERN = "jsbridge://(\\w+)\\?q=(.+)".toRegex()

        fun ignoreBridge(bridge: JsBridge?) {}
    }

    init {
        // The script's own `if (!window.jsBridge)` guard means a repeated injection neither
        // redefines the object nor fires the ready event again.
        injectScript()
    }

    fun injectScript() {
        // The top inset is computed but the script always reports top: 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metric = AppContext.getContext().getSystemService(Context.WINDOW_SERVICE).let { it as WindowManager }.currentWindowMetrics
            metric
                .windowInsets
                .getInsetsIgnoringVisibility(
                    WindowInsets.Type.statusBars()
                            or WindowInsets.Type.displayCutout()
                )
                .top
        } else {
            StatusBarUtil.getStatusBarHeight()
        }
        // bottom is the navigation bar height passed through pxToDp; the other sides are fixed at
        // 0.
        evaluateJs(
            """
            if (!window.jsBridge) {
              window.jsBridge = {};
              window.jsBridge.platform = {
                isAndroid: true,
                isIOS: false,
              };
              window.jsBridge.safeArea = {
                top: 0,
                bottom: ${NavigationBarUtil.getNavigationBarHeight().pxToDp()},
                left: 0,
                right: 0,
              };
              window.dispatchEvent(new Event('onJsBridgeReady'));
            }
        """.trimIndent()
        )

    }

    fun <T> JSONObject.optField(field: String, fn: JSONObject.(String) -> T): T? {
        return if (has(field)) {
            fn(field)
        } else {
            null
        }
    }

    /**
     * Returns true for any URL that matches the pattern, including unknown methods, so the caller
     * treats it as handled. Non-matching data returns false.
     */
    fun handleMessage(data: String): Boolean {
        val matchedPattern = BRIDGE_PATTERN.find(data)
        if (matchedPattern != null) {
            val (methodName, encodedParam) = matchedPattern.destructured
            // URLDecoder also turns '+' into a space before the text is parsed as JSON.
            val decodedParam = URLDecoder.decode(encodedParam, "UTF-8")
            val jsonParams = JSONObject(decodedParam)
            Logger.log(methodName, decodedParam)
            when (methodName) {
                "jsPlugin" -> {
                    // name is required, so getString throws if it is missing. args may be any JSON
                    // value, and cb is optional.
                    invokePlugin(
                        jsonParams.getString("name"),
                        jsonParams.optField("args", JSONObject::get),
                        jsonParams.optField("cb", JSONObject::getString)
                    )
                }

                "jscallback" -> {
                    // A missing id becomes an empty string, and success is true only when the
                    // field is the integer 1. Without a registered callback for the id,
                    // resolveCallback does nothing.
                    val id: String = jsonParams.optField("id", JSONObject::getString).orEmpty()
                    val success: Boolean = jsonParams.optField("success") { getInt(it) == 1 } ?: false
                    val value: String? = jsonParams.optField("value", JSONObject::getString)
                    resolveCallback(id, success, value)
                }

                else -> {}
            }
            return true
        }
        return false
    }

    /**
     * "ok" gives true; "12", "{...}" and "a[b" give false, so those go through toJsLiteral.
     */
    fun isPlainValue(value: String): Boolean {
        return !(value.contains("{") || value.contains("[")) && value.toDoubleOrNull() == null
    }

    /**
     * Numbers pass through unchanged. A complete JSON object or array followed only by whitespace
     * is re-serialized. Anything else, such as "[1] x", is quoted as a JS string.
     */
    private fun toJsLiteral(value: String): String {
        if (value.toDoubleOrNull() != null) return value
        return try {
            val tokener = JSONTokener(value)
            val parsed = tokener.nextValue()
            if ((parsed is JSONObject || parsed is JSONArray) && tokener.nextClean() == 0.toChar()) {
                parsed.toString()
            } else {
                JSONObject.quote(value)
            }
        } catch (e: JSONException) {
            JSONObject.quote(value)
        }
    }

    fun reject(cb: String?, value: String?) {
        if (!cb.isNullOrBlank() && value != null) {
            if (isPlainValue(value)) {
                // Both arguments are quoted or converted to literals, so the generated call is a
                // JS expression. The `window.jsReject &&` guard skips the call when the page
                // defines no handler.
                evaluateJs("window.jsReject && window.jsReject(${JSONObject.quote(cb)}, ${JSONObject.quote(value)});")
            } else {
                evaluateJs("window.jsReject && window.jsReject(${JSONObject.quote(cb)}, ${toJsLiteral(value)});")
            }
        }
    }

    fun resolve(cb: String?, value: String?) {
        // Nothing is sent for a blank callback id or a null value, so a plugin returning null
        // leaves the page's call unanswered.
        if (!cb.isNullOrBlank() && value != null) {
            if (isPlainValue(value)) {
                evaluateJs("window.jsResolve && window.jsResolve(" + JSONObject.quote(cb) + ", " + JSONObject.quote(value) + ");")
            } else {
                evaluateJs("window.jsResolve && window.jsResolve(" + JSONObject.quote(cb) + ", " + toJsLiteral(value) + ");")
            }
        }
    }

    /**
     * A registered plugin wins over jsPluginHandler. When neither exists, the page gets a resolve,
     * not a reject, with a not-found text. Thrown exceptions become rejects carrying toString.
     */
    fun invokePlugin(name: String, arg: Any?, id: String?) {
        val plugin = plugins[name]
        if (plugin == null) {
            if (jsPluginHandler == null) {
                resolve(id, "jsPlugin $name no found")
            } else {
                try {
                    val value = jsPluginHandler?.invoke(name, arg, id)
                    resolve(id, value)
                } catch (e: Exception) {
                    reject(id, e.toString())
                }
            }
        } else {
            try {
                val value = plugin.invoke(arg, id)
                resolve(id, value)
            } catch (e: Exception) {
                reject(id, e.toString())
            }
        }
    }

    /**
     * 注册js回调方法
     */
    fun registerCallback(callback: (success: Boolean, value: String?) -> Unit): String {
        // The 16-character id is returned so the page can echo it in a jscallback message.
        val callbackID = RandomUtil.randomString(16)
        registerEventCallback(callbackID, callback)
        return callbackID
    }

    fun registerEventCallback(callbackID: String, callback: (success: Boolean, value: String?) -> Unit) {
        resolveCallbacks[callbackID] = callback
    }

    fun resolveCallback(callbackID: String, success: Boolean, value: String?) {
        // remove-then-invoke makes each callback one-shot: a repeated or unknown id does nothing.
        resolveCallbacks.remove(callbackID)?.invoke(success, value)
    }

    fun rejectCallback(callbackID: String, success: Boolean, value: String?) {
        rejectCallbacks.remove(callbackID)?.invoke(success, value)
    }

    /**
     * 注册自定义插件
     */
    fun registerPlugin(name: String, plugin: (arg: Any?, cb: String?) -> String?) {
        // Registering an existing name replaces the earlier plugin.
        plugins[name] = plugin
    }
}
