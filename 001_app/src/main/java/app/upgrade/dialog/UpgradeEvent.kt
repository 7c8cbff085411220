package app.upgrade.dialog

import app.helper.InstallResultType
import app.mvi.UiEvent
import app.mvi.event.MviEvent

/** What the dialog's buttons ask of [AppUpgradeViewModel]. */
sealed class UpgradeEvent : MviEvent {
    /** "立即升级": download the APK, then install it. */
    object Start : UpgradeEvent()

    /** The close button. */
    object Cancel : UpgradeEvent()
}

/** The upgrade ended with [type]: the dialog goes and its caller is told. */
data class InstallResultEffect(val type: InstallResultType, val message: String) : UiEvent

/** The download failed with [message]: the dialog goes, its caller is told, and the app exits. */
data class ShowMessageEffect(val message: String) : UiEvent

/** The APK is downloaded at [path]: install it. */
data class InstallApkEffect(val path: String) : UiEvent
