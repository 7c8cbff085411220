package app.mvi

import app.system.ToastUtils

abstract class MviFragmentBase<STATE, VM: MviViewModel<STATE, UiEvent>> : MviFragment<STATE, UiEvent, VM>(){
    var timestamp: Long = 0
    var isRetained: Boolean = false

    override fun handleEffect(effect: UiEvent) {
        // Only MessageEffect is handled here; every other effect is silently ignored.
        when (effect) {
            is MessageEffect -> ToastUtils.showToast( effect.content)
            else -> {}
        }
    }

}
