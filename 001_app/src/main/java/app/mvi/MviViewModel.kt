/*
 * Holds a screen's state in LiveData seeded with the initial state and sends one-shot effects
 * through a SingleLiveEvent. Hosts observe both, while updateState and emitEffect push new values.
 */
package app.mvi

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.ui.livedata.SingleLiveEvent
import app.ui.livedata.setValueSafely

abstract class MviViewModel<STATE, EFFECT : UiEvent>(
    initialState: STATE
)  : ViewModel() {
    private val mutableState = MutableLiveData<STATE>(initialState)
    private val mutableEffects = SingleLiveEvent<EFFECT>()

    /**
     * All ViewStates and ViewEffects that are emitted over time.
     */
    private val state: LiveData<STATE> = mutableState
    private val effects: LiveData<EFFECT> = mutableEffects

    fun getEffects(): LiveData<EFFECT> = effects


    /**
     * The current view state.
     */
    val viewState: STATE
        get() = state.value ?: error("viewState was queried before being initialized")

    fun getStates(): LiveData<STATE> = state


    fun emitEffect( effect: EFFECT) {
        mutableEffects.setValueSafely(effect)
    }

    /**
     * viewState throws whenever the held value is null, which can only happen when STATE is
     * nullable and null is stored.
     */
    fun updateState(newState: STATE){
        mutableState.setValueSafely(newState)
    }

}
