/*
 * Releases the assigned PendingActions when the observed owner reaches ON_DESTROY; other events do
 * nothing, and resource must be assigned first.
 */
package com.fenlenor.android.renderer

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RendererLifecycleObserver: LifecycleEventObserver {
    
    lateinit var resource: PendingActions
    
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) = when (event) {
        Lifecycle.Event.ON_DESTROY -> {
            resource.release()
        }
        else -> {}
    }
}
