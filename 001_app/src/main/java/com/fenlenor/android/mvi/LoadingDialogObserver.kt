/*
 * Clears isRetained and resets timestamp to 0 on the assigned loading dialog at ON_DESTROY; the
 * destroyed owner is the source, which need not be that dialog.
 */
package com.fenlenor.android.mvi

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.mvi.MviFragmentBase

internal class LoadingDialogObserver: LifecycleEventObserver {

    lateinit var loadingDialog: MviFragmentBase<*, *>

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            loadingDialog.isRetained = false
            loadingDialog.timestamp = 0L
        }
    }
}
