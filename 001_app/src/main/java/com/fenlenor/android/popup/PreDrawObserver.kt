package com.fenlenor.android.popup

import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class PreDrawObserver(private val view: View, private val listener: ViewTreeObserver.OnPreDrawListener): LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Removing the listener and this observer on stop keeps them from piling up or running
        // while the dialog is stopped; each onStart adds a new pair.
        if (Lifecycle.Event.ON_STOP == event) {
            view.viewTreeObserver.removeOnPreDrawListener(listener)
            source.lifecycle.removeObserver(this)
        }
    }

}
