/*
 * Waits for the event that moves a lifecycle up out of the given state, then stops observing and
 * resumes the continuation with block's value or thrown exception. ON_DESTROY instead fails it
 * with LifecycleDestroyedException. All four fields must be set first.
 */
package androidx.lifecycle

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

class WithLifecycleStateObserver<T> : LifecycleEventObserver {
    lateinit var lifecycle: Lifecycle
    lateinit var state: Lifecycle.State
    lateinit var continuation: CancellableContinuation<T>
    lateinit var block: () -> T

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when {
            event == Lifecycle.Event.upFrom(state) -> {
                lifecycle.removeObserver(this)
                continuation.resumeWith(runCatching(block))
            }
            event == Lifecycle.Event.ON_DESTROY -> {
                lifecycle.removeObserver(this)
                continuation.resumeWithException(LifecycleDestroyedException())
            }
        }
    }
}
