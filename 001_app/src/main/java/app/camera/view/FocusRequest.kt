package app.camera.view

import androidx.camera.core.FocusMeteringAction
import app.mvi.UiEvent

/**
 * Asks the view to focus and meter the camera as [action] says.
 */
data class FocusRequest(val action: FocusMeteringAction) : UiEvent
