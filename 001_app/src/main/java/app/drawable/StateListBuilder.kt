/*
 * Collects drawables paired with state sets, in the order they are added. Each build call copies
 * them into a new StateListDrawable.
 */
package app.drawable

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import kotlin.math.max

/**
 * Builds a [StateListDrawable] whose bounds fit the largest of its drawables
 */
class StateListBuilder {
  /**
   * StateListDrawable picks the first entry whose set matches. Call addPressedState before
   * addDefaultState, because the empty default set matches every state.
   */
  private val entries = ArrayList<Pair<Drawable, IntArray>>()

  fun build(): StateListDrawable {
    val drawable = StateListDrawable()
    // Starting at 0 means an intrinsic size of -1 never lowers the result. With no entries, the
    // bounds are 0x0.
    var maxIntrinsicWidth = 0
    var maxIntrinsicHeight = 0
    entries.forEach {
      drawable.addState(it.second, it.first)
      maxIntrinsicWidth = max(maxIntrinsicWidth, it.first.intrinsicWidth)
      maxIntrinsicHeight = max(maxIntrinsicHeight, it.first.intrinsicHeight)
    }

    drawable.setBounds(0, 0, maxIntrinsicWidth, maxIntrinsicHeight)

    return drawable
  }

  fun addDefaultState(drawable: Drawable) {
    entries.add(drawable to DrawableStates.emptyState)
  }

  fun addPressedState(drawable: Drawable) {
    entries.add(drawable to DrawableStates.pressedState)
  }
}
