package app.helper

import app.log.Logger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * App-wide events: post logs the message and hands Event(tag, msg) to everyone collecting events.
 * Nothing is kept for collectors that start later.
 */
object EventHelper {
    private val mutableEvents = MutableSharedFlow<Event<*>>(extraBufferCapacity = 64)

    val events: SharedFlow<Event<*>> = mutableEvents.asSharedFlow()

    fun <T : Any> post(msg: T, tag: String) {
        Logger.debug(msg, tag = tag)
        // tryEmit never suspends: with no collectors the event is dropped, and so it is once 64
        // events wait for a slow collector.
        mutableEvents.tryEmit(Event(tag, msg))
    }
}
