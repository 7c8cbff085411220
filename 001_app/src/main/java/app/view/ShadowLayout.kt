package app.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.FrameLayout
import kotlin.math.roundToInt

/**
 * Draws a rounded filled background with a drop shadow behind its children. Padding set by callers
 * is kept apart from the extra padding that makes room for the shadow.
 */
class ShadowLayout(ctx: Context) : FrameLayout(ctx) {

	private var backgroundColor: Int = Color.WHITE

	private var shadowColor: Int = 0

	private var shadowRadius: Float = 0f

	private var shadowDx: Float = 0f

	private var shadowDy: Float = 0f

	private var strokeWidth: Float = 0f

	private var strokeColor: Int = 0

	private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

	private val bounds = RectF()

	private val path = Path()

	private val paddingRect = Rect()

	private var updatingPadding = true

	/**
	 * One bit per side: 0x0001 left, 0x0010 top, 0x0100 right, 0x1000 bottom. A set bit reserves
	 * shadowRadius on that side.
	 */
	private var shadowSides: Int = 0x1111
	/**
	 * Eight values, an x and y radius for each of the four corners, as Path.addRoundRect expects.
	 */
	private val cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,)

	init {
		// FrameLayout skips onDraw unless this is cleared.
		setWillNotDraw(false)
		// Hardware rendering before API 28 does not draw shadow layers on paths, so this view is
		// drawn in software.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null)
	}

	fun setCornerRadius(radius: Float): ShadowLayout {
		for (i in cornerRadii.indices) {
			cornerRadii[i] = radius
		}
		return this
	}

	fun setShadowColor(color: Int): ShadowLayout {
		if (shadowColor != color) {
			shadowColor = color
		}
		return this
	}

	fun setShadowRadius(radius: Float): ShadowLayout {
		if (shadowRadius != radius) {
			shadowRadius = radius
			requestLayout()
			invalidate()
		}
		return this
	}

	override fun onDraw(canvas: Canvas) {
		// With a zero radius nothing is drawn, not even the fill or the stroke.
		if (shadowRadius != 0f) {
			path.reset()
			path.addRoundRect(bounds, cornerRadii, Path.Direction.CW)

			paint.reset()
			paint.isAntiAlias = true
			paint.style = Paint.Style.FILL
			paint.color = backgroundColor

			paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor)
			canvas.drawPath(path, paint)

			if (strokeColor != 0 && strokeWidth > 0f) {
				// Without this the outline would cast a second shadow.
				paint.clearShadowLayer()
				paint.color = strokeColor
				paint.strokeWidth = strokeWidth
				paint.style = Paint.Style.STROKE
				canvas.drawPath(path, paint)
			}
		}
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)

		// Example: padding 8 on each side, radius 4, dx 0, dy 2, size 100x100. This gives bounds
		// (4, 4, 96, 94) and padding (12, 12, 12, 14).
		var pL = paddingRect.left.toFloat()
		var pT = paddingRect.top.toFloat()
		var pR = paddingRect.right.toFloat()
		var pB = paddingRect.bottom.toFloat()

		if ((shadowSides and 0x0001) == 0x0001) { //Left
			pL += shadowRadius
		}

		if ((shadowSides and 0x0010) == 0x0010) { //Top
			pT += shadowRadius
		}

		if ((shadowSides and 0x0100) == 0x0100) { //Right
			pR += shadowRadius
		}

		if ((shadowSides and 0x1000) == 0x1000) { //Bottom
			pB += shadowRadius
		}

		bounds.left = pL - paddingRect.left
		bounds.top = pT - paddingRect.top
		bounds.right = width - pR + paddingRect.right
		bounds.bottom = height - pB + paddingRect.bottom

		bounds.right -= shadowDx
		bounds.bottom -= shadowDy

		// The internal setPadding must not overwrite the caller's padding stored in paddingRect.
		updatingPadding = false
		setPadding(pL.roundToInt(), pT.roundToInt(), (pR + shadowDx).roundToInt(), (pB + shadowDy).roundToInt())
		updatingPadding = true
	}

	override fun setBackgroundColor(color: Int) {
		// Only sets the fill colour of the rounded shape. The view's own background is left
		// unchanged.
		this.backgroundColor = color
	}

	override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
		super.setPadding(left, top, right, bottom)

		if (updatingPadding) {
			paddingRect.set(left, top, right, bottom)
		}
	}
}
