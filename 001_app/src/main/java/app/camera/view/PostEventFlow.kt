package app.camera.view

import app.runner.ChannelOffers
import kotlinx.coroutines.channels.ProducerScope

class PostEventFlow(private val event: CameraEvent) {
    suspend operator fun invoke(scope: ProducerScope<CameraEvent>) {
        ChannelOffers.offerSafely(scope, event)
        // The producer stays open after its single event until the collector cancels, and closing
        // runs nothing.
        scope.awaitClose(NoOpAction)
    }

    private object NoOpAction : () -> Unit {
        override fun invoke() {
        }
    }
}
