/*
 * Sets up the QbSdk web engine. initX5Core configures the SDK, allows core downloads without
 * Wi-Fi, starts environment setup and registers listeners that mostly log. When a core download
 * finishes with one of the listed state codes, TbsDownloadListener falls back to installLocalCore,
 * which copies the core bundled in assets into filesDir/tbs and installs it. Install results are
 * posted as an event, and onPageFinished keeps only the latest page's WebWhiteChecker run.
 */
package app.helper

import android.content.Context
import android.content.res.AssetManager
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.utils.FileUtil
import com.evmedex.finance.view.App
import app.log.Logger.i
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

const val X5_VERSION = 46514

/**
 * Must name the asset bundled with the app; installLocalCore copies it out and installs it as
 * version X5_VERSION.
 */
private const val TBS_CORE_FILE_NAME = "tbs_core_046514_20230612114949_nolog_fs_obfs_armeabi_release.tbs"

object X5Helper {

	/**
	 * 初始化腾讯X5内核
	 */
	fun initX5Core(context: Context) {
		val map: HashMap<String, Any> = HashMap()
		map["use_speedy_classloader"] = true
		map["use_dexloader_service"] = true
		QbSdk.initTbsSettings(map)

		//支持无WiFi的时候自动下载X5内核
		QbSdk.setDownloadWithoutWifi(true)
		QbSdk.initX5Environment(context, X5InitCallback())
		QbSdk.setTbsListener(TbsDownloadListener(context))
		//检查X5内核是否可用
		i("QbSdk", "是否可以加载X5内核: ${QbSdk.canLoadX5(context)}")
	}

	/**
	 * Creates filesDir/tbs if needed and overwrites any earlier copy; copy or install errors are
	 * only logged, so callers get no result.
	 */
	fun installLocalCore(context: Context) {
		val tbsPath = context.filesDir.absolutePath + File.separator + "tbs"
		val tbsDir = File(tbsPath)
		if (!tbsDir.exists()) {
			tbsDir.mkdirs()
		}
		val assetManager: AssetManager = context.assets
		try {
			val outputFile = File(tbsPath, TBS_CORE_FILE_NAME)
			assetManager.open(TBS_CORE_FILE_NAME).use { inputStream ->
				FileOutputStream(outputFile).use { outputStream ->
					i("Qbsdk", "copy 开始")
					FileUtil.copy(inputStream, outputStream)
					// The install call runs right after the copy returns, while the output stream
					// is still open.
					QbSdk.installLocalTbsCore(context, X5_VERSION, outputFile.absolutePath)
				}
			}
		} catch (e: Throwable) {
			e.printStackTrace()
			i("Qbsdk", "copy 失败")
		}
	}

	class X5InitCallback : QbSdk.PreInitCallback {

		override fun onCoreInitFinished() {
			i("onCoreInitFinished")
		}

		override fun onViewInitFinished(isX5Core: Boolean) {
			i("onViewInitFinished", isX5Core)
		}
	}

	/**
	 * Holds the context strongly so the fallback install can use it; a null context skips that
	 * install.
	 */
	class TbsDownloadListener(
		private var context: Context?
	) : TbsListener {

		override fun onDownloadFinish(stateCode: Int) {
			i("onDownloadFinished: $stateCode")
			when (stateCode) {
				-134, 101, 111, 127 ->
					context?.also {
						installLocalCore(it)
					}
			}
		}

		override fun onDownloadProgress(progress: Int) {
			i("Core Downloading: " + progress)
		}

		override fun onInstallFinish(stateCode: Int) {
			i("安装x5内核完成 重启app: ", stateCode)
			// Posts true only for state code 200, tagged "onX5InstallFinish".
			EventHelper.post(stateCode == 200, "onX5InstallFinish")
		}
	}

	private var job: Job? = null

	fun onPageFinished(view: WebView, url: String?) {
		// Cancels the check started for an earlier page. The WebView is held through a
		// WeakReference, so the running check does not keep it reachable.
		job?.cancel()
		job = App.appScope.launch {
			WebWhiteChecker(WeakReference(view)).startCheck()
		}
	}
}
