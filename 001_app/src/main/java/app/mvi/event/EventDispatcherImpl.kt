/*
 * Routes events collected from a Flow to a single attached EventProcessor, running collection on
 * the main dispatcher in the scope chosen at attach time. Call attach or attachTo before
 * dispatchEvents, because collection launches in whichever scope is current at that call, and
 * events that arrive with no processor are dropped.
 */
package app.mvi.event

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow

/**
 * An implementation of [StateCollector].
 */
open class EventDispatcherImpl< EVENT: MviEvent>: StateCollector<EVENT> {

    private var processor: EventProcessor<EVENT>? = null
    /**
     * Until a processor is attached, collection runs in GlobalScope and is not cancelled with any
     * lifecycle.
     */
    private var scope: CoroutineScope = GlobalScope

    /**
     * Listens to every change in [Flow] and sends it to [EventProcessor].
     */
    fun dispatchEvents(flow: Flow<EVENT>) {
       StateCollector.EventDispatcherUtils.dispatchEvents(this, flow)
    }


    /**
     * Attaches [EventProcessor] to a lifecycle.
     * */
    fun attach(owner: LifecycleOwner, processor: EventProcessor<EVENT>) {

       StateCollector.EventDispatcherUtils.attach(this, owner, processor)

    }

    /**
     * Attaches [EventProcessor] to a [ViewModel].
     * */
    fun <T> attachTo(processor: T) where  T  : ViewModel, T : EventProcessor<EVENT> {

       StateCollector.EventDispatcherUtils.attachTo(this, processor)

    }

    fun setScope(scope: CoroutineScope) {
        this.scope = scope
    }

    override val coroutineScope: CoroutineScope
        get() = this.scope


    override fun processEvent(event: EVENT) {
        this.processor?.process(event)
    }


    override fun attachProcessor(scope: CoroutineScope, processor: EventProcessor<EVENT>) {
        setScope(scope)
        // Each attach replaces the previous processor and scope, while flows already dispatched
        // keep running in their old scope.
        this.processor = processor
    }

}
