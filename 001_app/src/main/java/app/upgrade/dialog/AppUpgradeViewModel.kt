package app.upgrade.dialog

import androidx.lifecycle.viewModelScope
import app.helper.DownloadHelper
import app.helper.InstallResultType
import app.helper.isFileValid
import app.mvi.StateViewModel
import app.mvi.event.EventProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppUpgradeViewModel(state: UpgradeState) :
    StateViewModel<UpgradeState>(state),
    EventProcessor<UpgradeEvent> {

    override fun process(event: UpgradeEvent) {
        when (event) {
            is UpgradeEvent.Start -> startDownload()
            is UpgradeEvent.Cancel ->
                emitEffect(
                    InstallResultEffect(
                        InstallResultType.CANCEL,
                        "用户取消安装，程序升级失败！"
                    )
                )
        }
    }

    private fun showMessage(message: String) {
        // For forced upgrades a failure becomes an ERROR install result, not a dismissible
        // message.
        if (state.isForce)
            emitEffect(InstallResultEffect(InstallResultType.ERROR, message))
        else
            emitEffect(ShowMessageEffect(message))
    }

    private fun startDownload() {
        // Ignores repeated Start while downloading; only a finished result clears the flag below.
        if (state.isDownloading) return
        updateState(state.copy(isDownloading = true))
        viewModelScope.launch(Dispatchers.IO) {
            // A null task means no download started; the elvis below reports that failure.
            DownloadHelper.downloadFrom(state.downloadUrl, onProgress = { downloaded, total ->
                updateState(state.copy(downloaded = downloaded.toInt(), total = total.toInt()))
            })?.let { task ->
                DownloadHelper.getResult(task) { info, succeed, message ->
                    updateState(state.copy(isDownloading = false))
                    // The file must also pass isFileValid; success alone does not trigger an
                    // install.
                    if (succeed && isFileValid(info.file)) {
                        emitEffect(InstallApkEffect(info.file!!.absolutePath))
                    } else {
                        showMessage(message)
                    }
                }
            } ?: showMessage("升级包下载失败，请稍后重试")
        }
    }
}
