/*
 * Runs an app update check: checkUp fetches the latest version info on the IO dispatcher while a
 * loading dialog is shown, compares it with the installed version code, and then either reports a
 * result or opens an upgrade dialog on the main thread. Two shared flags stop re-entry. The
 * checking flag is held from the start of a check until its result is delivered. The dialogShowing
 * flag is set after a successful fetch and blocks further checks until resetChecking clears it.
 * Each outcome reaches the caller on the main thread as a JSON object with status and msg.
 */
package app.helper

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.gzdmrzdb.app.R
import com.evmedex.finance.helper.LoadingHelper
import com.evmedex.finance.model.network.NetAppInfo
import com.evmedex.finance.view.App
import app.context.AppContext
import app.context.BuildFlags
import app.format.Option
import app.lifecycle.LifecycleHub
import app.repository.AppRepository
import app.upgrade.dialog.UpgradeDialog
import app.upgrade.dialog.UpgradeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

object UpdateHelper {
    /**
     * True from a check's start until its result is delivered; compareAndSet lets only one of two
     * simultaneous callers proceed.
     */
    private val checking = AtomicBoolean(false)
    /**
     * Set once version info is fetched and cleared only by resetChecking, so while it is true
     * every checkUp fails at once with 检查中.
     */
    private val dialogShowing = AtomicBoolean(false)
    private val loadingHelper = LoadingHelper()

    /**
     * 检查更新
     * @param force 是否强制更新
     * @param callback 检查回调，注意，如果本次检查正在进行，本次检查无效，将直接触发一次失败回调，失败原因为”检查中“
     */
    fun checkUp(force: Boolean = false, callback: (result: Boolean, json: JSONObject) -> Unit) {
        // Order matters: when dialogShowing is true, checking is never touched, so no flag is
        // taken that would need releasing.
        if (dialogShowing.get() || !checking.compareAndSet(false, true)) {
            callback(false, buildResult(msg = "检查中"))
            return
        }

        showLoading()
        // Wraps the caller's callback so each path releases checking and posts msg on the main
        // thread before the caller runs.
        val selfBlock: suspend (result: Boolean, json: JSONObject) -> Unit = { result, json ->
            withContext(Dispatchers.Main) {
                checking.set(false)
                Utils.postMsg(json.optString("msg"))
                callback(result, json)
            }
        }
        App.appScope.launch(Dispatchers.IO) {
            // 当返回此方法结尾时，就代表执行了 hideLoading
            val response = try {
                AppRepository.fetchAppInfo()
            } catch (e: Throwable) {
                hideLoading()
                e.printStackTrace()
                val result = buildResult(msg = "网络异常,请稍后重试")
                selfBlock(false, result)
                return@launch
            }
            hideLoading()
            // A failed response is treated like a missing payload and reports the server's message
            // or the default.
            val appInfo = if (response.isSuccess) response.data else null
            if (appInfo == null) {
                val result = buildResult(msg = response.msgOrDefault("获取最新版本信息失败"))
                selfBlock(false, result)
                return@launch
            }
            dialogShowing.set(true)
            // Example: with versionCode 12, a server codeInt of 12 or lower, or an empty
            // versionUrl, reports NO_NEW with result false.
            if (appInfo.codeInt <= BuildFlags.versionCode || appInfo.versionUrl.isNullOrEmpty()) {
                // 无更新
                selfBlock(
                    false,
                    buildResult(InstallResultType.NO_NEW, "无更新")
                )
                return@launch
            }
            showDialog(force, appInfo, selfBlock)
        }
    }

    private suspend fun showDialog(
        force: Boolean,
        appInfo: NetAppInfo,
        callbackHandler: suspend (result: Boolean, json: JSONObject) -> Unit
    ) {
        withContext(Dispatchers.Main) {
            val result = FileCheck.withTopActivity { activity ->
                val name = AppContext.application.getString(R.string.app_name)
                val version = if (appInfo.version.isNullOrEmpty()) name else "$name${appInfo.version}"
                val upgradeInfo = UpgradeState(
                    version,
                    appInfo.versionUrl ?: "",
                    appInfo.content ?: "",
                    forceUpgrade = force
                )
                val dialog = UpgradeDialog(upgradeInfo)
                // The listener is not suspending, so the suspend handler is launched in appScope;
                // only SUCCESS maps to result true.
                dialog.setOnResult { installResultType, msg ->
                    Utils.postMsg(msg)
                    App.appScope.launch {
                        callbackHandler(
                            installResultType == InstallResultType.SUCCESS,
                            buildResult(installResultType, msg)
                        )
                    }
                }
                dialog.show(activity)
                dialog
            }
            // When withTopActivity yields null, the check ends as ERROR so that checking is still
            // released.
            if (result == null) {
                callbackHandler(
                    false,
                    buildResult(msg = "系统异常,请稍后重试")
                )
            }
        }
    }

    /**
     * 创建结果json对象
     */
    private fun buildResult(
        result: InstallResultType = InstallResultType.ERROR,
        msg: String = ""
    ): JSONObject {
        // With the defaults, a bare buildResult(msg = ...) carries ERROR as its status.
        val json = JSONObject()
        json.put("status", result.name)
        json.put("msg", msg)
        return json
    }

    /**
     * 展示加载弹窗
     */
    fun showLoading() {
        // Shows only when a top activity exists and is a FragmentActivity; otherwise nothing is
        // shown, yet hideLoading still runs later.
        val topActivity: Option<Activity>? = LifecycleHub.topActivity().takeIf { it.isDefined() }
        val activity = topActivity?.get()
        if (activity is FragmentActivity) {
            loadingHelper.showLoadingDialog(activity.supportFragmentManager)
        }
    }

    /**
     * 隐藏加载弹窗
     */
    fun hideLoading() {
        loadingHelper.dismissLoadingDialog()
    }

    /**
     * 重置状态，仅在未检查时重置弹窗展示状态
     */
    fun resetChecking() {
        // Skipped while a check runs, so that the in-progress check's dialog state is kept.
        if (!checking.get()) {
            dialogShowing.set(false)
        }
    }
}
