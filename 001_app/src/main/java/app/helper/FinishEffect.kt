/*
 * A UiEvent that carries an optional Bundle, null by default.
 */
package app.helper

import android.os.Bundle
import app.mvi.UiEvent

data class FinishEffect(
    val bundle: Bundle? =null
) : UiEvent
