package app.mvi.event

import android.view.View
import app.runner.offerSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

/**
 * Returns a [Flow] of a [View] for when its click method fires
 * @param action Returns an [MviEvent] when the view is clicked
 *
 * @return a [Flow] of the view, with the matching event
 */
fun<E : MviEvent> View.clickEvents(action: () -> E): Flow<E> {
    return collectEvents {
        // Replaces any click listener already set on this view.
        setOnClickListener { this.offerSafely(action()) }

        // Keeps the producer open until collection is cancelled; without it the flow would
        // complete right after registering.
        awaitClose {
            // Clearing the listener stops clicks from being offered to a closed channel.
            setOnClickListener(null)
        }
    }
}


/**
 * Returns a [Flow] for collecting events
 * @param action block to run. Every data item sent to the
 * [ProducerScope] is sent straight to the [Flow].
 * @returns new flow.
 */
fun<E : MviEvent> collectEvents(action: suspend ProducerScope<E>.() -> Unit): Flow<E> =
    channelFlow(action)
        .buffer() // conflate does NOT block. buffer DOES block (default mode with capacity=64)
        .flowOn(Dispatchers.Main) // Each view is collected on the main thread.
