package app.draw

import android.content.Context
import android.util.TypedValue
import app.context.AppContext
import app.core.DisplayConfig
import kotlin.math.roundToInt

/**
 * Manages the conversion between different units of DP, PT, SP and PX.
 */
object DimensionUtils {
	/**
	 * Converts density-independent pixels (dp) into pixels (px).
	 */
	fun dpToPxInt(dp : Int, context: Context = AppContext.get()) : Int {
		return TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP,
			dp.toFloat(),
			context.resources.displayMetrics
		).roundToInt()
	}

	fun dpToPxFloat(dp : Float, context: Context = AppContext.get()) : Float =
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

	/**
	 * Converts pixels (px) into density-independent pixels (dp).
	 */
	fun pxToDpInt(px : Int, context: Context = AppContext.get()): Int {
		// Divides by density, so on a 2.0 density screen 30px gives 15dp.
		return (px / context.resources.displayMetrics.density).roundToInt()
	}

	/**
	 * Converts points into pixels.
	 */
	fun ptToPxFloat(pt : Float, context: Context = AppContext.get()) : Float {
		// This converts with COMPLEX_UNIT_PT (points, 1/72 inch), not scaled pixels.
		DisplayConfig.update(context)
		return TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_PT,
			pt,
			context.resources.displayMetrics
		)
	}

	/**
	 * Converts points into pixels.
	 */
	fun ptToPxInt(pt : Int, context: Context = AppContext.get()) : Int {
		DisplayConfig.update(context)
		return TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_PT,
			pt.toFloat(),
			context.resources.displayMetrics
		).roundToInt()
	}

	/**
	 * Converts pixels into scale-independent pixels.
	 */
	fun pxToSpFloat(px : Float, context : Context) : Float {
		// Divides by scaledDensity, so the user's font scale affects the result.
		return px / context.resources.displayMetrics.scaledDensity
	}

	/**
	 * Converts pixels into scale-independent pixels.
	 */
	fun pxToSpInt(px : Int, context: Context) : Int {
		return (px / context.resources.displayMetrics.scaledDensity).roundToInt()
	}

	/**
	 * Converts points into pixels, then into scale-independent pixels.
	 */
	fun ptToSpFloat(pt : Float, context: Context = AppContext.get()) : Float {
		// Points to px, then px back to sp, so the result differs from pt unless one point equals
		// one scaled pixel.
		return pxToSpFloat(ptToPxFloat(pt, context), context)
	}
	fun ptToSpInt(pt : Int, context: Context = AppContext.get()) : Int {
		return pxToSpInt(ptToPxInt(pt, context), context)
	}
}

// The same conversions as top-level functions, in the forms the callers use (dp to px unless named otherwise).
fun Int.dp(): Int = DimensionUtils.dpToPxInt(this)
fun Int.dip(): Int = DimensionUtils.dpToPxInt(this)
fun Int.toPx(): Int = DimensionUtils.dpToPxInt(this)
fun Float.dpf(): Float = DimensionUtils.dpToPxFloat(this)
@JvmName("intDpToPx") fun Int.dpToPx(): Int = DimensionUtils.dpToPxInt(this)
fun dpToPx(dp: Int): Int = DimensionUtils.dpToPxInt(dp)
@JvmName("intDpToPxInt") fun Int.dpToPxInt(): Int = DimensionUtils.dpToPxInt(this)
fun dpToPxInt(dp: Int): Int = DimensionUtils.dpToPxInt(dp)
fun dpToPxFloat(dp: Float): Float = DimensionUtils.dpToPxFloat(dp)
fun Int.pxToDp(): Int = DimensionUtils.pxToDpInt(this)
