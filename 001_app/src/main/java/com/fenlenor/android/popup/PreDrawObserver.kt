package com.fenlenor.android.popup

import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class PreDrawObserver(private val view: View, private val listener: ViewTreeObserver.OnPreDrawListener): LifecycleEventObserver {

    override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: androidx.lifecycle.Lifecycle.Event) {
        // Removing the listener on destroy stops it from running, or keeping the dialog it
        // captures, after the owner is gone.
        if (Lifecycle.Event.ON_DESTROY == event) {
            view.viewTreeObserver.removeOnPreDrawListener(listener)
        }
    }

}
