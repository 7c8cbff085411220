/*
 * Sets the assigned AtomicBoolean to true when the observed owner reaches ON_DESTROY, so any
 * holder of the same instance can read that from any thread.
 */
package com.fenlenor.image.loader

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.drawable.colorDrawable
import java.util.concurrent.atomic.AtomicBoolean

class ImageLoaderParams: LifecycleEventObserver {

    lateinit var destroyed: AtomicBoolean

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            destroyed.set(true)
        }
    }

    /** 返回透明的 ColorDrawable */
    private object TransparentDrawableGetter: () -> ColorDrawable {
        override fun invoke() = colorDrawable(Color.TRANSPARENT)
    }
}
