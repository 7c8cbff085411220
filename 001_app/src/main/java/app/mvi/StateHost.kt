/*
 * Combines state rendering and effect handling with the view model that feeds both.
 */
package app.mvi

interface StateHost<STATE, EFFECT : UiEvent, VM : MviViewModel<STATE, EFFECT>> :
    StateRenderer<STATE>, EffectHandler<EFFECT> {

    val viewModel: VM

}
