package com.fenlenor.image.loader

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.lifecycle.LifecycleEventObserver
import app.drawable.colorDrawable
import java.util.concurrent.atomic.AtomicBoolean

class ImageLoaderParams: LifecycleEventObserver {

    /**
     * This flag is shared with whoever supplies it.
     */
    lateinit var destroyed: AtomicBoolean

    override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: androidx.lifecycle.Lifecycle.Event) {
        // It becomes true on ON_DESTROY and is never reset here.
        if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) {
            destroyed.set(true)
        }
    }

    /** 返回透明的 ColorDrawable */
    private object TransparentDrawableGetter: () -> ColorDrawable {
        override fun invoke() = colorDrawable(Color.TRANSPARENT)
    }
}
