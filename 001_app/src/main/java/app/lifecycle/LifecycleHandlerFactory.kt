/*
 * Creates a Handler on a newly started background thread, so each call starts its own thread.
 */
package app.lifecycle

import android.os.Handler
import android.os.HandlerThread

internal object LifecycleHandlerFactory : () -> Handler {
    override fun invoke(): Handler {
        val ht = HandlerThread("lifecycleManager")
        // The thread must be started before its looper is read.
        ht.start()
        return Handler(ht.looper)
    }
}
