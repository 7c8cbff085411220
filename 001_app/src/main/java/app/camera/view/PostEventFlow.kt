/*
 * Offers its one camera event to the producer scope through offerSafely, then suspends until the
 * channel closes, running nothing on close.
 */
package app.camera.view

import app.runner.offerSafely
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

class PostEventFlow(private val event: CameraEvent) {
    suspend operator fun invoke(scope: ProducerScope<CameraEvent>) {
        scope.offerSafely(event)
        scope.awaitClose(NoOpAction)
    }

    private object NoOpAction : () -> Unit {
        override fun invoke() {
        }
    }
}
