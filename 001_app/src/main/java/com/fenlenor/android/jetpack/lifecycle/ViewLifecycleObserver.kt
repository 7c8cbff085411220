/*
 * Removes the assigned view from viewOwners when the observed owner reaches ON_DESTROY; view is
 * lateinit, so it must be set before that event arrives.
 */
package com.fenlenor.android.jetpack.lifecycle

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.ui.cache.viewOwners

internal class ViewLifecycleObserver: LifecycleEventObserver {

    lateinit var view: View

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            viewOwners.remove(view)
        }
    }
}
