/*
 * Shows a web page in a Tencent X5 WebView inside a fragment, with an optional white title bar
 * whose back icon goes through the same back handling as the system back key. createFragmentView
 * adds the token to the URL and builds the layout. It also sets up cookies, downloads and a chrome
 * client that swaps the WebView for a full-screen video container. After every finished page load
 * a new JsBridge is created and registered, and onResume and onDestroy pass the current bridge, or
 * null, to JsBridge.ignoreBridge. URLs intercepted through UrlInterceptor are handed to
 * handleUrlTask on a main-thread coroutine, with restartApp as its callback, and callers outside
 * the fragment drive the upload progress dialog and the full-screen flag.
 */
package com.evmedex.finance.view.web

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import app.common.support.UserSession
import app.config.AppConfig
import app.client.core.helper.FragmentHelper
import app.client.core.helper.UrlInterceptor
import app.helper.X5Helper
import app.config.WebNavigator
import app.mvi.web.JsBridge
import app.web.jsbridge.ExternalLinkInterceptor
import app.web.jsbridge.NewJsBridgePluginManager
import app.ui.popup.UploadProgressDialog
import app.context.AppContext
import app.draw.dpToPx
import app.draw.dpToPxInt
import app.deeplink.Navigator
import app.common.ui.view.textLabel
import app.webview.client.PageLoadListener
import app.webview.client.WebViewSetup
import app.web.client.chrome.WebChromeClientBase
import com.fenlenor.android.fragment.BaseFragment
import com.gzdmrzdb.app.R
import com.tencent.smtt.export.external.extension.proxy.ProxyWebChromeClientExtension
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.space
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import kotlin.system.exitProcess

class WebFragment : BaseFragment(), UrlInterceptor {
	private lateinit var webView: WebView
	private lateinit var videoContainer: FrameLayout

	/**
	 * Non-null exactly while a full-screen video view is shown; onShowCustomView uses it to refuse
	 * a second video, and onHideCustomView clears it together with customViewCallback.
	 */
	private var customView: View? = null
	private var customViewCallback: IX5WebChromeClient.CustomViewCallback? = null

	private var progressDialog: UploadProgressDialog? = null
	private var progress = 0

	/**
	 * Changed only through setFullScreen; while it is true, every back press is consumed and the
	 * page does not navigate.
	 */
	private var fullScreen: Boolean = false
	private lateinit var jsBridge: JsBridge

	/**
	 * 覆写父类方法
	 */
	override fun onDestroy() {
		// Passes null to the bridge registry before the WebView is torn down; the WebView is
		// destroyed only if createFragmentView ran and created it.
		JsBridge.ignoreBridge(null)
		FragmentHelper.unregister(this)
		FragmentHelper.unbind(this)
		if (::webView.isInitialized) webView.destroy()
		super.onDestroy()
	}

	override fun onResume() {
		// jsBridge is first assigned after the first page finishes loading, so a resume before
		// that skips this call.
		if (::jsBridge.isInitialized) {
			JsBridge.ignoreBridge(jsBridge)
		}
		super.onResume()
	}

	/**
	 * Runs on every finished page load: the new bridge replaces the previous one, and its handlers
	 * are registered again with this fragment as parent.
	 */
	private fun registerBridge(bridge: JsBridge) {
		jsBridge = bridge
		JsBridge.ignoreBridge(jsBridge)
		NewJsBridgePluginManager(jsBridge, parentFragment = this).registerHandlers()
	}


	/**
	 * Order matters: full screen swallows the press, then WebView history is used, and only then
	 * the parent decides; a false result makes the title bar's back icon finish the activity.
	 */
	override fun handleBackPressedInChildren(): Boolean {
		if (fullScreen) {
			return true
		}
		if (webView.canGoBack()) {
			webView.goBack()
			return true
		}
		return super.handleBackPressedInChildren()
	}

	@SuppressLint("SetJavaScriptEnabled")
	override fun createFragmentView(inflater: LayoutInflater, container: ViewGroup?): View {
		// Missing arguments fall back to an empty bundle, so the wrapped args are never built from
		// null.
		val bundle = arguments ?: Bundle.EMPTY
		val args = WebNavigator.wrapArgs(bundle)
		var url = args.getUrl()
		url = appendToken(url)

		// Paired with unregister and unbind in onDestroy.
		FragmentHelper.register(this)
		FragmentHelper.bind(this)
		progress = 0

		return requireContext().verticalLayout {
			layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)

			// The title bar is built only for a non-blank title: a 20dp white spacer, a row with
			// the back icon on the left and the centred title, then another 20dp spacer.
			val title = args.getTitle("").orEmpty()
			if (title.isNotBlank()) {
				space {
					backgroundColor = Color.WHITE
				}.lparams(matchParent, 20.dpToPxInt())

				relativeLayout {
					horizontalPadding = 10.dpToPx()
					verticalPadding = 15.dpToPx()
					backgroundColor = Color.WHITE

					imageView {
						setOnClickListener {
							if (!handleBackPressedInChildren()) {
								requireActivity().finish()
							}
						}
						setImageResource(R.drawable.goback)
					}.lparams(24.dpToPx(), 24.dpToPx()) {
						addRule(RelativeLayout.CENTER_VERTICAL)
						addRule(RelativeLayout.ALIGN_PARENT_LEFT)
					}

					textLabel {
						text = title
						textSize = AppConfig.Dimens.getTextSizeXLarge()
						color = Color.BLACK
					}.lparams(wrapContent, wrapContent) {
						addRule(RelativeLayout.CENTER_IN_PARENT)
					}
				}.lparams(matchParent, wrapContent)

				space {
					backgroundColor = Color.WHITE
				}.lparams(matchParent, 20.dpToPxInt())
			}

			// Added before the WebView and starts as GONE; onShowCustomView and onHideCustomView
			// toggle the two so that only one fills the screen at a time.
			videoContainer = frameLayout {
				visibility = View.GONE
			}.lparams(matchParent, matchParent)

			//web视图
			webView = WebView(requireContext())

			webView.setWebChromeClientExtension(PasswordSaveBlocker())
			val cookieManager = CookieManager.getInstance()
			cookieManager.setAcceptCookie(true)
			cookieManager.setAcceptThirdPartyCookies(webView, true)

			// Downloads are not handled in the WebView; the URL is passed to an external
			// ACTION_VIEW intent started from the activity.
			webView.setDownloadListener { url, _, _, _, _ ->
				val uri = Uri.parse(url)
				val intent = Navigator.fromIntent(Intent(Intent.ACTION_VIEW, uri))
				intent.start(requireActivity())
			}

			webView.clearCache(true)

			WebViewSetup().run {
				bindFragment(this@WebFragment)
				addUrlHandler(
					lifecycle, ExternalLinkInterceptor { if (::jsBridge.isInitialized) jsBridge else null }
				)
				addChromeClient(object : WebChromeClientBase() {
					override fun onShowCustomView(view: View?, callback: IX5WebChromeClient.CustomViewCallback) {
						super.onShowCustomView(view, callback)

						// Only one custom view is kept; a second request is closed at once through
						// its own callback, and the first video keeps playing.
						if (customView != null) {
							//已经有视频在播放了，新的播放自动停止
							callback.onCustomViewHidden()
							return
						}
						customView = view
						customViewCallback = callback
						videoContainer.addView(customView)
						videoContainer.visibility = View.VISIBLE
						webView.visibility = View.GONE
					}

					// Restores the WebView, removes the video view and notifies its callback, then
					// clears both fields so that a later onShowCustomView is accepted.
					override fun onHideCustomView() {
						webView.visibility = View.VISIBLE
						videoContainer.visibility = View.GONE
						if (customView != null) {
							videoContainer.removeView(customView)
						}
						customViewCallback?.onCustomViewHidden()
						customView = null
						customViewCallback = null
						super.onHideCustomView()
					}
				})
				addPageListener(
					lifecycle, object : PageLoadListener {

						override fun onPageStarted(url: String) {}

						override fun onPageFinished(url: String) {
							//注册JSBridge
							val bridge = JsBridge { script -> webView.evaluateJavascript(script, null) }
							registerBridge(bridge)
							X5Helper.onPageFinished(webView, url)
						}

						override fun onError(url: String, errorCode: Int, description: CharSequence) {}
					}
				)
				attachTo(webView)
			}

			webView.settings.apply {
				setGeolocationEnabled(true)
				databaseEnabled = true
				allowFileAccess = true
				allowContentAccess = true
				saveFormData = false
				// File-URL pages cannot reach other origins, even though file and content access
				// are enabled above.
				setAllowUniversalAccessFromFileURLs(false)
			}

			webView.layoutParams = LinearLayout.LayoutParams(matchParent, matchParent)

			//加载网页
			webView.post { webView.loadUrl(url) }
			addView(webView)
		}
	}

	override fun onVisibilityChanged(visible: Boolean, firstCheck: Boolean) {
		super.onVisibilityChanged(visible, firstCheck)
		// The observer is added only on the first visibility check, so resume and pause events
		// reach the WebView once each.
		if (firstCheck) {
			lifecycle.addObserver(
				LifecycleEventObserver { source, event ->
					when (event) {
						Lifecycle.Event.ON_RESUME -> {
							webView.onResume()
						}
						Lifecycle.Event.ON_PAUSE -> {
							webView.onPause()
						}
						else -> {}
					}
				}
			)
		}
	}


    /**
     * If the package has a launch intent, starts it in a new task; in every case the process then
     * exits, so this never returns.
     */
    private fun restartApp(): Nothing {
        val application = AppContext.getApplication()
        val packageManager = application.packageManager
        val intent = packageManager.getLaunchIntentForPackage(application.packageName)

        intent?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            application.startActivity(it)
        }

        exitProcess(0)
    }

    /**
	 * 覆写接口方法，处理拦截到的URL
	 */
    override fun onUrlIntercepted(url: String?, data: Any?, navAction: Boolean): Boolean {
        // data must be a Boolean; null or any other type makes this cast throw.
        return this.handleUrl(url, data as Boolean, navAction)
    }
    private fun handleUrl(url: String?, data: Boolean, navAction: Boolean): Boolean {
        // Always returns false at once; the URL task runs later on the main dispatcher, tied to
        // the fragment's lifecycle.
        lifecycleScope.launch(Dispatchers.Main) {
            handleUrlTask(data, url, this@WebFragment, navAction) { restartApp() }
        }
        return false
    }

	/**
	 * Created once and then reused; the dialog cannot be cancelled by the user.
	 */
	private fun ensureProgressDialog() {
		if (progressDialog == null) {
			progressDialog = UploadProgressDialog.create().apply {
				setFragmentVisible(false)
				isCancelable = false
			}
		}
	}

	fun setFullScreen(isFullScreen: Boolean) {
		this.fullScreen = isFullScreen
	}

	/**
	 * Does nothing if the dialog was never created or is not showing; exceptions are printed, not
	 * thrown.
	 */
	fun dismissProgress() {
		lifecycleScope.launch {
			runCatching {
				val dialog = progressDialog ?: return@runCatching
				if (dialog.isShowing) {
					dialog.updateVisibility()
				}
			}.onFailure {
				it.printStackTrace()
			}
		}
	}

	/**
	 * Each call updates max, progress, title and state on the shared dialog, and shows it only if
	 * it is not already showing, so repeated calls such as (30, 100) and then (60, 100) update a
	 * single dialog.
	 */
	fun showProgress(current: Int, max: Int, state: Int = 2, title: String = "上传中...") {
		lifecycleScope.launch(Dispatchers.Main) {
			ensureProgressDialog()
			progressDialog?.let { dialog ->
				dialog.max = max
				dialog.progress = current
				dialog.setTitle(title)
				dialog.setState(state)
				if (!dialog.isShowing) {
					runCatching {
						dialog.show(childFragmentManager)
					}.onFailure {
						it.printStackTrace()
					}
				}
			}
		}
	}

	fun appendToken(url: String): String {
		var safeUrl = url
		// the token goes only to the app's own host (AppConfig's URLs)
		val ownHost = Uri.parse(safeUrl).host in listOf(AppConfig.getPrimaryUrl(), AppConfig.getBackupUrl()).map { Uri.parse(it).host }
		if (ownHost && !safeUrl.contains("token=") && !safeUrl.contains("workCode=")) {
			safeUrl = if (safeUrl.contains("?")) {
				safeUrl.replaceFirst(
					"?",
					"?token=" + UserSession.accessToken + "&"
				)
			} else {
				"$safeUrl?token=" + UserSession.accessToken
			}
		}
		return safeUrl
	}

	/**
	 * Both password-save overloads return true without using the credentials; set on the WebView
	 * at creation, along with saveFormData = false.
	 */
	class PasswordSaveBlocker : ProxyWebChromeClientExtension() {
		override fun onSavePassword(
			callback: ValueCallback<String>,
			url: String,
			username: String,
			password: String,
			newPassword: String,
			oldPassword: String,
			canStore: Boolean
		) = true

		override fun onSavePassword(
			password: String,
			username: String,
			url: String,
			canStore: Boolean,
			resumeMessage: Message
		) = true
	}
}
