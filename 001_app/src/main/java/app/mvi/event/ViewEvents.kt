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
 * Regresa el en [Flow] de un [View] cuando el metodo click es activado
 * @param action Devuelve un [MviEvent] cuando la vista es clikeada
 *
 * @return en [Flow] de la vista, con el evento correspondiente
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
 * Regresa en [Flow] para recolectar eventos
 * @param action bloque a ejecutar. Cada elemento de datos emitido al
 * [ProducerScope] es enviado directamente al [Flow].
 * @returns new flow.
 */
fun<E : MviEvent> collectEvents(action: suspend ProducerScope<E>.() -> Unit): Flow<E> =
    channelFlow(action)
        .buffer() // conflate NO BLOQUEA. buffer BLOQUEA (modo por defecto con capacidad=64)
        .flowOn(Dispatchers.Main) // E recolecta cada vista en main thread.
