package com.evmedex.finance.helper

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentManager
import app.ui.popup.ProgressDialog

/**
 * Shows and hides one "please wait" [ProgressDialog]. Callers may be on any thread; the dialog is
 * shown and dismissed on the main thread.
 */
class LoadingHelper {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var dialog: ProgressDialog? = null

    fun showLoadingDialog(manager: FragmentManager) {
        mainHandler.post {
            // Only one dialog exists at a time; a second show reuses it instead of stacking
            // another.
            val loading = dialog ?: ProgressDialog.create().also { dialog = it }
            loading.show(manager)
        }
    }

    fun dismissLoadingDialog() {
        mainHandler.post {
            // Allowing state loss means dismissing after the host has saved its state does not
            // throw.
            dialog?.dismissAllowingStateLoss()
            dialog = null
        }
    }

    fun hide() = dismissLoadingDialog()
}
