package app.mvi

/**
 * Contravariant, so a renderer of a supertype accepts any narrower state.
 */
interface StateRenderer<in STATE> {
    /**
     * Render the given view state.
     * This method may compare to the last view state and skip rendering
     * if they are considered functionally identical.
     */
    fun renderState(state: STATE)
}
