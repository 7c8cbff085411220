package app.mvi.event

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * An interface for collecting data flows (getting states),
 * creating a scope that controls the data's lifecycle, and processing events that may come from the data
 * */
interface StateCollector<EVENT : MviEvent> {

    /**
     * Process event
     * */
    fun processEvent(event: EVENT)


    /**
     * Gets the scope of the [StateCollector]
     * */
    val coroutineScope: CoroutineScope

    /**
     * Attach [EventProcessor] to [CoroutineScope]
     * */
    fun attachProcessor(scope: CoroutineScope, processor: EventProcessor<EVENT>)


    /**
     * Shared helpers, so an implementation only provides the scope, processor storage and
     * processEvent.
     */
    class EventDispatcherUtils {
        companion object {

            /**
             * Listens to every change in [Flow] and sends it to [EventProcessor].
             */
            fun <EVENT: MviEvent> dispatchEvents( contract: StateCollector<EVENT>, flow: Flow<EVENT>) {
                // The scope is read at call time, so attach a processor first; otherwise
                // collection runs in whatever scope is current then. processEvent always runs on
                // the main thread, and collection stops when that scope is cancelled.
                contract.coroutineScope.launch(Dispatchers.Main) {
                    flow.collect {
                        contract.processEvent(it)
                    }
                }
            }

            /**
             * Attaches an [EventProcessor] to the lifecycle of a [LifecycleOwner].
             */
            fun <EVENT: MviEvent> attach(

                contract: StateCollector<EVENT>,
                owner: LifecycleOwner,
                processor: EventProcessor<EVENT>
            ) {
                // lifecycleScope is cancelled when the owner is destroyed, which ends collection.
                contract.attachProcessor(owner.lifecycleScope, processor)
            }


            /**
             * Attaches an [EventProcessor] to a [ViewModel].
             */
            fun <EVENT: MviEvent, T : ViewModel> attachTo(
                contract: StateCollector<EVENT>,
                processor: T
            ) where T : EventProcessor<EVENT> {
                // viewModelScope is cancelled when the view model is cleared, so events stop with
                // it.
                contract.attachProcessor(processor.viewModelScope, processor)
            }

        }
    }


}
