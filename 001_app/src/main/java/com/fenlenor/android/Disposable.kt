/*
 * Cancels a Cancelable when a lifecycle is destroyed: immediately if it already is, otherwise from
 * an ON_DESTROY observer. One already cancelled is left untouched, and the same instance is
 * returned on every path.
 */
package com.fenlenor.android

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.result.Cancelable

fun Cancelable.disposeOnLifecycle(lifecycle: Lifecycle): Cancelable {
    if (isCancelled) return this
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
        cancel()
    } else {
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    cancel()
                }
            }

        })
    }
    return this
}
