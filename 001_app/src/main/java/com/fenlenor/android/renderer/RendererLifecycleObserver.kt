package com.fenlenor.android.renderer

import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RendererLifecycleObserver: LifecycleEventObserver {
    
    lateinit var resource: PendingActions
    
    override fun onStateChanged(source: LifecycleOwner, event: androidx.lifecycle.Lifecycle.Event) = when (event) {
        androidx.lifecycle.Lifecycle.Event.ON_DESTROY -> {
            // Only ON_DESTROY releases resource, and other events are ignored. resource must be
            // set before then.
            resource.release()
            // release() 不会正常返回
            throw NullPointerException()
        }
        else -> {}
    }
}
