package app.upgrade.dialog

import androidx.fragment.app.FragmentActivity
import app.context.ApkInstaller
import app.context.AppContext
import com.evmedex.finance.view.App
import kotlinx.coroutines.launch

/**
 * 安装确认监听器
 */
internal class InstallConfirmListener(
    private val activity: FragmentActivity,
    private val dialog: UpgradeDialog,
    private val source: String
) : () -> Unit {
    override fun invoke() {
        // requestInstallPermission suspends, so it runs in App.appScope; if permission is refused,
        // onInstallFailed is called instead of installing.
        App.appScope.launch {
            if (ApkInstaller.requestInstallPermission(activity, AppContext.application.packageName)) {
                dialog.startInstall(source, activity)
            } else {
                dialog.onInstallFailed()
            }
        }
    }
}
