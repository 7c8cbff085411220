package app.mvi

import app.system.ToastUtils

abstract class MviFragmentBase<STATE, VM: MviViewModel<STATE, UiEvent>> : MviFragment<STATE, UiEvent, VM>(){
    var timestamp: Long = 0
    var isRetained: Boolean = false

    override fun handleEffect(effect: UiEvent) {
        // Only ToastEffect is handled here; every other effect is silently ignored.
        when (effect) {
            is ToastEffect -> ToastUtils.showToast( effect.message())
            else -> {}
        }
    }

}
