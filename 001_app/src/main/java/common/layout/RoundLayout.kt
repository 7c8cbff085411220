/*
 * Draws a rounded panel whose fill shows as a rim around its children. onDraw paints the full
 * rounded rectangle, and dispatchDraw clips the children to the same shape inset by borderWidth.
 * That inset also becomes the padding, rounded to whole pixels.
 */
package common.layout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.ViewManager
import android.widget.FrameLayout
import org.jetbrains.anko.custom.ankoView
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A frame drawn as a rounded rectangle filled with [fillColor]; its children sit [borderWidth]
 * inside that edge and are clipped to the inner rounded rectangle, so the fill shows as a border.
 */
class RoundLayout(ctx: Context) : FrameLayout(ctx) {

    var fillColor: Int = Color.TRANSPARENT
        set(value) { field = value; invalidate() }

    var radius: Float = 0f
        set(value) { field = value; invalidate() }

    var borderWidth: Float = 0f
        set(value) {
            field = value
            val inset = value.roundToInt()
            setPadding(inset, inset, inset, inset)
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val clip = Path()

    /**
     * FrameLayout skips onDraw by default; without this the fill would never be painted.
     */
    init {
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = fillColor
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
        super.onDraw(canvas)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The inner corner follows the outer one: radius 12 and border 4 give 8, and a border at
        // or past the radius gives square inner corners.
        val inner = max(radius - borderWidth, 0f)
        rect.set(borderWidth, borderWidth, width - borderWidth, height - borderWidth)
        clip.reset()
        clip.addRoundRect(rect, inner, inner, Path.Direction.CW)
        // Restoring to the saved count keeps the clip from reaching any drawing done after the
        // children.
        val count = canvas.save()
        canvas.clipPath(clip)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(count)
    }
}

fun ViewManager.roundLayout(init: RoundLayout.() -> Unit = {}): RoundLayout =
    ankoView({ RoundLayout(it) }, 0, init)
