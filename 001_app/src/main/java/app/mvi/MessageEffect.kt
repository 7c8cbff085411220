package app.mvi

/**
 * A message for the user, shown as a toast.
 */
data class MessageEffect(val content: String) : UiEvent
