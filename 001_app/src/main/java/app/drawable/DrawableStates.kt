/*
 * Shared state sets for StateListBuilder. The empty set matches any state.
 */
package app.drawable

class DrawableStates {
  companion object {
    val emptyState = intArrayOf()

    val pressedState = intArrayOf(android.R.attr.state_pressed)
  }
}
