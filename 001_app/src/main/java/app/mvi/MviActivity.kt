/*
 * Base activity that builds its view, then observes the view model's states and effects for its
 * own lifecycle, passing each value to the subclass's renderState and handleEffect.
 */
package app.mvi

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

abstract class MviActivity<STATE, EFFECT : UiEvent, VM: MviViewModel<STATE, EFFECT>> : AppCompatActivity(),StateHost<STATE, EFFECT, VM> {

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view: View = createView(savedInstanceState)
        setContentView(view)

        // create view before attaching observer.
        viewModel.getStates().observe(this, ::forwardState)
        viewModel.getEffects().observe(this, ::forwardEffect)
    }

    abstract fun createView(savedInstanceState: Bundle?): View

    private fun forwardState(state: STATE) = renderState( state)

    private fun forwardEffect(effect: EFFECT) = handleEffect( effect)

}
