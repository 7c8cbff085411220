/*
 * Adds effect helpers to StateViewModel. setViewEffect emits after a 50 ms suspension, and
 * postText wraps text in a MessageEffect. onCleared cancels viewModelScope before the parent
 * cleanup.
 */
package app.mvi.web

import androidx.lifecycle.viewModelScope
import app.mvi.MessageEffect
import app.mvi.StateViewModel
import app.mvi.UiEvent
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay

abstract class BaseViewModel<STATE : Any>(initialState: STATE) : StateViewModel<STATE>(initialState) {

    override fun onCleared() {
        viewModelScope.cancel()
        super.onCleared()
    }

    suspend fun setViewEffect(effect: UiEvent) {
        delay(50)
        emitEffect(effect)
    }

    suspend fun postText(text: String){
        setViewEffect(MessageEffect(text))
    }
}
