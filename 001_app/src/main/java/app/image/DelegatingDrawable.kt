/*
 * Wraps a delegate Drawable that is assigned after construction, and forwards drawing, sizes,
 * opacity, state, level, alpha, colour filter and tint to it. As a Drawable.Callback, it also
 * relays schedule and unschedule requests to its own callback, naming itself as the source. The
 * delegate must be set before any forwarded call.
 */
package app.image

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.annotation.RequiresApi

class DelegatingDrawable : Drawable(), Drawable.Callback {
  lateinit var delegate: Drawable

  override fun draw(canvas: Canvas) = delegate.draw(canvas)
  /**
   * Returns the delegate's constant state. Drawables created from it are therefore copies of the
   * delegate, not wrappers.
   */
  override fun getConstantState() = delegate.constantState
  override fun getIntrinsicHeight() = delegate.intrinsicHeight
  override fun getIntrinsicWidth() = delegate.intrinsicWidth
  override fun getMinimumHeight() = delegate.minimumHeight
  override fun getMinimumWidth() = delegate.minimumWidth
  override fun getOpacity() = delegate.opacity
  override fun getState() = delegate.state
  /**
   * Requests are passed on as this drawable's to whoever holds it. A null callback drops them.
   */
  override fun invalidateDrawable(who: Drawable) = callback?.invalidateDrawable(this) ?: Unit
  override fun isStateful(): Boolean = delegate.isStateful
  override fun onBoundsChange(bounds: Rect) = delegate.setBounds(bounds)
  override fun onLevelChange(level: Int) = delegate.setLevel(level)
  /**
   * Passes the state only to a stateful delegate. If that changed the delegate, it hands the
   * delegate this drawable's current bounds again, and it returns whether anything changed.
   */
  override fun onStateChange(state: IntArray): Boolean {
    val delegate = this.delegate
    return (if (delegate.isStateful) delegate.setState(state) else false).also { changed ->
      if (changed) {
        onBoundsChange(bounds)
      }
    }
  }

  override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
    callback?.scheduleDrawable(this, what, `when`)
  }

  override fun setAlpha(alpha: Int) = delegate.setAlpha(alpha)
  /**
   * super.setBounds stores the bounds and calls onBoundsChange only when they differ. The direct
   * call makes the delegate receive the bounds every time.
   */
  override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
    super.setBounds(left, top, right, bottom)
    delegate.setBounds(left, top, right, bottom)
  }

  override fun setColorFilter(colorFilter: ColorFilter?) = delegate.setColorFilter(colorFilter)
  /**
   * Returns the delegate's result without calling super, so this drawable's own stored state and
   * onStateChange stay untouched.
   */
  override fun setState(stateSet: IntArray) = delegate.setState(stateSet)

  /**
   * Tint lists and tint modes exist on Drawable only from API 21.
   */
  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  override fun setTintList(tint: ColorStateList?) = delegate.setTintList(tint)

  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  override fun setTintMode(tintMode: PorterDuff.Mode?) = delegate.setTintMode(tintMode)

  override fun unscheduleDrawable(who: Drawable, what: Runnable) {
    callback?.unscheduleDrawable(this, what)
  }

}
