/*
 * View model variant whose effects are any UiEvent, fixing only the state type.
 */
package app.mvi

abstract class StateViewModel<STATE>(
    initialState: STATE
) : MviViewModel<STATE, UiEvent>(initialState)
