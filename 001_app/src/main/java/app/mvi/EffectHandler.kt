package app.mvi

/**
 * Contravariant, so a handler of a wider effect type can stand in for a narrower one.
 */
interface EffectHandler<in EFFECT : UiEvent>{
    /**
     * Handle an effect.
     * This is called once per effect.
     */
    fun handleEffect(effect: EFFECT)

}
