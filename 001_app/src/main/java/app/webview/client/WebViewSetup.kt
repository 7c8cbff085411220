/*
 * Builds one set of web view clients and chrome clients with their defaults, and lets callers add
 * page listeners, URL handlers, chrome clients and a file chooser. attachTo then installs
 * everything on a Tencent X5 WebView and applies the default and security settings. Resource
 * loading goes through an OkHttpClient made from defaultConfig, and page events go through
 * PageStateTracker. URL filtering goes through UrlBlocker, and file requests through
 * FileChooserClient. Registrations given a Lifecycle are handed to disposeOnLifecycle with that
 * owner.
 */
package app.webview.client

import android.os.Build
import androidx.fragment.app.Fragment
import app.http.LoggingInterceptor
import app.log.Logger
import app.web.client.chrome.PermissionWebChromeClient
import app.web.client.chrome.WebChromeClientBase
import app.web.client.chrome.chainedAgainst
import androidx.lifecycle.Lifecycle
import com.fenlenor.android.disposeOnLifecycle
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import okhttp3.OkHttpClient

class WebViewSetup {

    private var applySettings = true
    /**
     * This property must stay above resourceInterceptor: properties initialize in declaration
     * order, and the interceptor reads httpClient while it is built.
     */
    private var httpClient: OkHttpClient = defaultConfig().buildClient()

    val pageTracker = PageStateTracker()
    val urlHandler = UrlHandlerWebViewClient().apply {
        // Every setup starts with SpecialSchemeHandler registered.
        addHandler(UrlOverrideHandler.SpecialSchemeHandler)
    }

    private val resourceInterceptor = ResourceInterceptWebViewClient().apply {
            setInterceptor(
                OkHttpResourceLoader(
                    httpClient
                )
            )
        }
    private val urlBlocker = UrlBlocker()

    val fileChooser = FileChooserClient()
    val permissionClient = PermissionWebChromeClient()

    /**
     * This order is the order handed to chainedAgainst, together with the web view's existing
     * client.
     */
    private val webViewClients = arrayOf(pageTracker, urlHandler, urlBlocker, resourceInterceptor)
    private val chromeClients = mutableListOf<WebChromeClientBase>(fileChooser, permissionClient)

    /**
     * The final call sets NONE, overriding the BASE default of debuggable builds, so the default
     * client never logs.
     */
    fun defaultConfig(): WebCacheConfig {
        // Each setter configures one resource type on the cache interceptor.
        return WebCacheConfig().also { config ->
            config.cacheHtml(1800, inMemory = true, onDisk = true)
            config.cacheCss(1800, inMemory = true, onDisk = true)
            config.cacheJavascript(1800, inMemory = true, onDisk = false)
            config.cacheFonts(10080, inMemory = true, onDisk = true)
            config.cacheImages(10080, inMemory = true, onDisk = true)
            config.cacheAudio(10080, inMemory = false, onDisk = true)
            config.cacheVideo(10080, inMemory = false, onDisk = true)
            config.setLogLevel(LoggingInterceptor.Level.NONE)
        }
    }

    fun addPageListener(owner: Lifecycle?, listener: PageLoadListener): WebViewSetup = this.also {
        // With a null owner the Cancelable is dropped, so the listener stays registered for as
        // long as this tracker lives.
        pageTracker.addListener(listener).let { if (owner != null) it.disposeOnLifecycle(owner) }
    }

    fun addUrlHandler(owner: Lifecycle?, handler: UrlOverrideHandler): WebViewSetup = this.also {
        urlHandler.addHandler(handler).let { if (owner != null) it.disposeOnLifecycle(owner) }
    }

    fun addChromeClient(client: WebChromeClientBase): WebViewSetup = this.also {
        // chromeClients is read only by attachTo.
        chromeClients.add(client)
    }

    fun addFileChooser(owner: Lifecycle?, chooser: FileChooser): WebViewSetup = this.also {
        // Binding replaces any chooser bound earlier; the lifecycle owner governs only this
        // binding.
        fileChooser.bindChooser(chooser).let { if (owner != null) it.disposeOnLifecycle(owner) }
    }

    fun attachTo(webView: WebView): WebViewSetup = this.also {
        // attach client chain on tencent x5
        webViewClients.chainedAgainst(webView.webViewClient)
            .also { webView.webViewClient = it }
        chromeClients.chainedAgainst(webView.webChromeClient)
            .also { webView.webChromeClient = it }
        // Settings are applied after both client chains are installed.
        applyWebSettings(webView)
    }

    fun bindFragment(fragment: Fragment): WebViewSetup = this.also {
        // getViewLifecycleOwner throws while the fragment has no view, so this must be called
        // between onCreateView and onDestroyView.
        addFileChooser(fragment.viewLifecycleOwner.lifecycle, FragmentFileChooser(fragment))
    }

    private fun applyWebSettings(webView: WebView) {
        if (!applySettings) return
        webView.settings.apply {
            defaultTextEncodingName = "UTF-8"
            setRenderPriority(WebSettings.RenderPriority.HIGH)
            // JavaScript is turned on here, while the later steps block automatic window opening,
            // password saving and local file access.
            javaScriptEnabled = true
            // 禁止JS自动打开窗口
            javaScriptCanOpenWindowsAutomatically = false
            /**
             * 启用缩放
             */
            setSupportZoom(true)
            /**
             * 由页面的 viewport 元标记控制 WebView 的布局宽度
             */
            setUseWideViewPort(true)
            /**
             * 以概述模式加载页面，使内容适应屏幕
             */
            setLoadWithOverviewMode(true)
            /**
             * 使用内置的缩放机制
             */
            setBuiltInZoomControls(true)
            /**
             * 不显示屏幕上的缩放控件
             */
            setDisplayZoomControls(false)
            //缓存模式
            cacheMode = WebSettings.LOAD_NORMAL
            //自动加载图片
            loadsImagesAutomatically = true
            domStorageEnabled = true // 启用 DOM Storage

            // 允许 https 页面加载 http 的图片、媒体等内容，不加载 http 脚本
            setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)

            // Security options run inside the same settings block, after the display and cache
            // settings.
            applySecurity(webView)
        }
    }

    /**
     * 在 API 11 到 18 的系统上移除存在漏洞的 JS 接口
     */
    private fun removeUnsafeInterfaces(webView: WebView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return
        // Together with the line above, this limits the removal to API 11 through 18, since
        // HONEYCOMB is 11 and KITKAT is 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) return
        try {
            webView.removeJavascriptInterface("searchBoxJavaBridge_")
            webView.removeJavascriptInterface("accessibility")
            webView.removeJavascriptInterface("accessibilityTraversal")
        } catch (ex: Exception) {
            // A failure is logged and skipped so the rest of the setup still runs.
            Logger.logThrowable(ex)
        }

    }

    private fun applySecurity(view: WebView) {
        removeUnsafeInterfaces(view)
        // 禁止保存密码及文件访问
        view.settings.setSavePassword(false)
        // File access is turned off, both for file URLs and for pages reading files across
        // origins.
        view.settings.setAllowFileAccess(false)
        view.settings.setAllowFileAccessFromFileURLs(false)
        view.settings.setAllowUniversalAccessFromFileURLs(false)
    }
}
