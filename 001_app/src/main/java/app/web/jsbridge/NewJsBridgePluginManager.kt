package app.web.jsbridge

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.lifecycleScope
import app.helper.FileItem
import app.helper.UpdateHelper
import app.mvi.web.JsBridge
import com.evmedex.finance.view.web.WebFragment
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Registers the page's plugins on a [JsBridge]. Each plugin gets the call's args in [data] and
 * answers once through its callback: success resolves the page's promise, failure rejects it, on
 * the main thread.
 */
class NewJsBridgePluginManager(private val jsBridge: JsBridge, parentFragment: WebFragment) {
    /** The args of the call being dispatched. */
    var data: Any? = null

    val mFragment: WebFragment = parentFragment

    private val mainHandler = Handler(Looper.getMainLooper())

    fun registerHandlers() {
        register("deviceInfo") { DeviceInfoPlugin.collectDeviceInfo(it) }
        // updateToken takes its args as a string; any other type throws a ClassCastException.
        launch("updateToken") { updateToken(data as String) }
        register("permissionCheck") { PermissionCheckPlugin.checkPermission(it) }
        register("fileContent") { FileContentPlugin(data).launchFileContent(it) }
        launch("getLocation") { getLocation(it) }
        register("shareWebPage") { shareWebPage(it) }
        register("shareMiniProgram") { shareMiniProgram(it) }
        register("shareImages") { shareImages(it) }
        launch("chooseFile") { chooseFileCoroutine(data, this, WeakReference(mFragment), it) }
        // The picked items go through cameraHandlerCoroutine before the page is answered.
        launch("cameraPick") { cb -> cameraPickCoroutine(data, this) { ok, items -> cameraHandlerCoroutine(ok, items, this, cb) } }
        launch("qrCodeScan") { cb -> qrCodeScanCoroutine { ok, text -> cb(ok, text) } }
        // a picture without a code decodes to null, which the bridge does not answer: the page gets ""
        launch("qrCodeDecode") { cb -> qrCodeDecodeCoroutine(data) { ok, text -> cb(ok, text ?: "") } }
        // args: true, or {"force": true}; the page gets {"status", "msg"}
        register("checkUp") { cb -> UpdateHelper.checkUp(data as? Boolean ?: (data as? JSONObject)?.optBoolean("force") ?: false) { ok, json -> cb(ok, json.toString()) } }
    }

    private fun register(name: String, handler: NewJsBridgePluginManager.((Boolean, String?) -> Unit) -> Unit) {
        jsBridge.registerPlugin(name) { arg, cb ->
            data = arg
            handler { success, value ->
                mainHandler.post { if (success) jsBridge.resolve(cb, value) else jsBridge.reject(cb, value) }
            }
            // The bridge's return value is always null; the page gets its answer only through the
            // callback.
            null
        }
    }

    private fun launch(name: String, handler: suspend NewJsBridgePluginManager.((Boolean, String?) -> Unit) -> Unit) =
        register(name) { callback -> mFragment.lifecycleScope.launch { handler(callback) } }

    companion object {
        fun getFragment(plugin: NewJsBridgePluginManager): WebFragment = plugin.mFragment

        /** Uploads the items with the fragment's progress dialog and answers the uploaded files. */
        suspend fun invokeUploadFile(
            plugin: NewJsBridgePluginManager,
            fragment: WeakReference<WebFragment>,
            items: List<FileItem>,
            callback: (Boolean, String) -> Unit,
        ) = uploadResultCoroutine(fragment, { ok, value -> callback(ok, value.toString()) }, uploadFilesCoroutine(items, fragment))

        fun invokeBuildCallback(plugin: NewJsBridgePluginManager, callback: (Boolean, String) -> Unit): suspend (Boolean, String) -> Unit =
            { success, data -> plugin.callback(success, data, callback) }
    }
}
