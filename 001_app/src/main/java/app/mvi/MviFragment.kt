package app.mvi

import android.os.Bundle
import android.view.View
import com.fenlenor.android.fragment.BaseFragment

abstract class MviFragment<STATE, EFFECT : UiEvent, VM: MviViewModel<STATE, EFFECT>> : BaseFragment() ,StateHost<STATE, EFFECT, VM> {


    // Create view outside onViewCreated
    // e.g. in onCreateView or as variable directly on fragment
    // call the super implementation with the created view
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // create view before attaching observer.
        viewModel.getStates().observe(viewLifecycleOwner, ::forwardState)
        // viewLifecycleOwner, not the fragment, so observers go away with the view and are not
        // added twice when the view is recreated.
        viewModel.getEffects().observe(viewLifecycleOwner, ::forwardEffect)
    }


    private fun forwardState(state: STATE) = renderState( state)

    private fun forwardEffect(effect: EFFECT) = handleEffect( effect)


}
