/*
 * Forwards each overridden WebChromeClient callback to an optional delegate set through
 * setDelegate, and falls back to the superclass when no delegate is set. Boolean callbacks return
 * the delegate's answer directly. Unit callbacks use delegate?.let { ... } ?: super..., which runs
 * super only for a null delegate. The file chooser callback is the one exception: it never reaches
 * super and, for delegates that are not themselves a WebChromeClientBase, calls them by
 * reflection. A subclass that overrides a callback without calling super, as
 * PermissionWebChromeClient does for permission requests, keeps that callback from ever reaching
 * the delegate.
 */
package app.web.client.chrome

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import app.context.Reflector
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.export.external.interfaces.PermissionRequest
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebStorage
import com.tencent.smtt.sdk.WebView

open class WebChromeClientBase: WebChromeClient(){
    /**
     * Null until setDelegate is first called. Since setDelegate only accepts a non-null client, it
     * can be replaced later but never cleared back to null.
     */
    private var delegate: WebChromeClient? = null

    /**
     * Replaces any earlier delegate, so only the latest one receives callbacks from then on.
     */
    fun setDelegate(delegate: WebChromeClient){
        this.delegate = delegate
    }

    override fun getDefaultVideoPoster(): Bitmap? {
        // The elvis also catches a delegate that returns null, so a delegate with no poster still
        // gets the superclass default.
        return delegate?.defaultVideoPoster ?: super.getDefaultVideoPoster()
    }

    override fun getVideoLoadingProgressView(): View? {
        // As with the poster, a null view from the delegate falls through to the superclass.
        return delegate?.videoLoadingProgressView ?: super.getVideoLoadingProgressView()
    }

    override fun getVisitedHistory(callback: ValueCallback<Array<String>>) {
        // The let block yields Unit, which is non-null, so the super call after the elvis runs
        // only when delegate is null.
        delegate?.let {
            it.getVisitedHistory(callback)
        } ?: super.getVisitedHistory(callback)
    }

    override fun onCloseWindow(window: WebView?) {
        delegate?.let {
            it.onCloseWindow(window)
        } ?: super.onCloseWindow(window)
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // The return inside let leaves the method with the delegate's answer, so the super call
        // below is reached only when there is no delegate.
        delegate?.let {
            return it.onConsoleMessage(consoleMessage)
        }
        return super.onConsoleMessage(consoleMessage)
    }


    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        delegate?.let {
            return it.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
    }

    override fun onExceededDatabaseQuota(url: String?, databaseIdentifier: String?,
            quota: Long, estimatedDatabaseSize: Long, totalQuota: Long, quotaUpdater: WebStorage.QuotaUpdater) {
        delegate?.let {
            // The return here returns Unit from the whole method, so the elvis branch runs only
            // for a null delegate.
            return it.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater)
        } ?: super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater)
    }

    override fun onGeolocationPermissionsHidePrompt() {
        delegate?.let {
            it.onGeolocationPermissionsHidePrompt()
        } ?: super.onGeolocationPermissionsHidePrompt()
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissionsCallback?) {
        delegate?.let {
            it.onGeolocationPermissionsShowPrompt(origin, callback)
        } ?: super.onGeolocationPermissionsShowPrompt(origin, callback)
    }

    override fun onHideCustomView() {
        delegate?.let {
            it.onHideCustomView()
        } ?: super.onHideCustomView()
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        delegate?.let {
            return it.onJsAlert(view, url, message, result)
        }
        return super.onJsAlert(view, url, message, result)
    }

    override fun onJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        delegate?.let {
            return it.onJsBeforeUnload(view, url, message, result)
        }
        return super.onJsBeforeUnload(view, url, message, result)
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        delegate?.let {
            return it.onJsConfirm(view, url, message, result)
        }
        return super.onJsConfirm(view, url, message, result)
    }

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
        delegate?.let {
            return it.onJsPrompt(view, url, message, defaultValue, result)
        }
        return super.onJsPrompt(view, url, message, defaultValue, result)
    }

    override fun onJsTimeout(): Boolean {
        delegate?.let {
            return it.onJsTimeout()
        }
        return super.onJsTimeout()
    }

    /**
     * PermissionWebChromeClient overrides this without calling super, so for that subclass the
     * delegate never sees permission requests.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        delegate?.let {
            it.onPermissionRequest(request)
        } ?: super.onPermissionRequest(request)
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        delegate?.let {
            it.onPermissionRequestCanceled(request)
        } ?: super.onPermissionRequestCanceled(request)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        delegate?.let {
            it.onProgressChanged(view, newProgress)
        } ?: super.onProgressChanged(view, newProgress)
    }

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        delegate?.let {
            it.onReceivedIcon(view, icon)
        } ?: super.onReceivedIcon(view, icon)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        delegate?.let {
            it.onReceivedTitle(view, title)
        } ?: super.onReceivedTitle(view, title)
    }

    override fun onReceivedTouchIconUrl(view: WebView?, url: String?, precomposed: Boolean) {
        delegate?.let {
            it.onReceivedTouchIconUrl(view, url, precomposed)
        } ?: super.onReceivedTouchIconUrl(view, url, precomposed)
    }

    override fun onRequestFocus(view: WebView?) {
        delegate?.let {
            it.onRequestFocus(view)
        } ?: super.onRequestFocus(view)
    }

    override fun onShowCustomView(view: View?, requestedOrientation: Int, callback: IX5WebChromeClient.CustomViewCallback?) {
        delegate?.let {
            it.onShowCustomView(view, requestedOrientation, callback)
        } ?: super.onShowCustomView(view, requestedOrientation, callback)
    }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
        delegate?.let {
            return it.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
    }

    /**
     * Unlike the other callbacks, this one never calls super, and every branch dispatches
     * explicitly.
     */
    override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
        val delegate = delegate
        if (delegate == null) {
            // With no delegate, the upload callback is completed at once with null, meaning no
            // file was chosen.
            uploadMsg.onReceiveValue(null)
        } else if (delegate is WebChromeClientBase) {
            // A WebChromeClientBase delegate applies this same logic to its own delegate, so a
            // chain of bases is walked one link at a time until a null or non-base delegate is
            // reached.
            delegate.openFileChooser(uploadMsg, acceptType, capture)
        } else {
            // Other delegates are called reflectively
            val runtime = Reflector.on(delegate)
            // The method is looked up by name with the three arguments.
            runtime.callMethod("openFileChooser", uploadMsg, acceptType, capture)
        }
    }

    /**
     * This two-argument overload is forwarded on its own, separately from the three-argument
     * onShowCustomView above.
     */
    override fun onShowCustomView(view: View?, callback: IX5WebChromeClient.CustomViewCallback) {
        delegate?.let {
            it.onShowCustomView(view, callback)
        } ?: super.onShowCustomView(view, callback)
    }
}
