package app.upgrade.dialog

import androidx.lifecycle.viewModelScope
import app.helper.DownloadHelper
import app.helper.InstallResultType
import app.helper.isValidFile
import app.mvi.StateViewModel
import app.mvi.event.EventProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppUpgradeViewModel(state: UpgradeState) :
    StateViewModel<UpgradeState>(state),
    EventProcessor<UpgradeEvent> {

    private val state: UpgradeState get() = viewState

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
        // For optional upgrades a failure becomes an ERROR install result; a forced upgrade's failure
        // ends the app (the dialog exits on ShowMessageEffect).
        if (state.cancelable)
            emitEffect(InstallResultEffect(InstallResultType.ERROR, message))
        else
            emitEffect(ShowMessageEffect(message))
    }

    private fun startDownload() {
        // Ignores repeated Start while downloading; a finished or unstarted download clears the flag below.
        if (state.isDownloading) return
        updateState(state.copy(isDownloading = true))
        viewModelScope.launch(Dispatchers.IO) {
            // A null task means no download started; the elvis below reports that failure.
            DownloadHelper.downloadFile(state.downloadUrl, callback = { downloaded, total ->
                updateState(state.copy(downloaded = downloaded.toInt(), total = total.toInt()))
            })?.let { task ->
                DownloadHelper.getResult(task) { info, succeed, message ->
                    updateState(state.copy(isDownloading = false))
                    // The file must also pass isValidFile; success alone does not trigger an
                    // install.
                    if (succeed && info.file?.isValidFile == true) {
                        emitEffect(InstallApkEffect(info.file!!.absolutePath))
                    } else {
                        showMessage(message)
                    }
                }
            } ?: run {
                updateState(state.copy(isDownloading = false))
                showMessage("升级包下载失败，请稍后重试")
            }
        }
    }
}
