/*
 * Pauses a controller's dispatch queue while the owner's lifecycle is below the controller's
 * minimum state, resumes it otherwise, and cancels the job and finishes the controller on
 * destruction. Both fields must be set before the first event.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PROPERTY_TYPE")

package androidx.lifecycle

import kotlinx.coroutines.Job

class LifecycleControllerObserver : LifecycleEventObserver {
    lateinit var lifecycleController: LifecycleController
    lateinit var job: Job

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Checked first, because DESTROYED is the lowest state and would otherwise only pause the
        // queue.
        if (source.lifecycle.currentState == Lifecycle.State.DESTROYED) {
            val controller = lifecycleController
            job.cancel()
            controller.finish()
        } else if (source.lifecycle.currentState < lifecycleController.minState) {
            lifecycleController.dispatchQueue.pause()
        } else {
            lifecycleController.dispatchQueue.resume()
        }
    }
}
