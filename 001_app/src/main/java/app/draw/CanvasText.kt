/*
 * Draws one line of text aligned inside a rectangle, and wraps drawing code between a canvas save
 * and restore.
 */
package app.draw

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

object CanvasText {
	fun drawAlignedText(canvas : Canvas, text : String, rect : RectF, paint : Paint, horizontal : Anchor, vertical : Anchor) {
		val originalAlign = paint.textAlign
		val x = when(horizontal) {
			Anchor.LEFT -> {
				paint.textAlign = Paint.Align.LEFT
				rect.left
			}
			Anchor.RIGHT -> {
				paint.textAlign = Paint.Align.RIGHT
				rect.right
			}
			else -> {
				paint.textAlign = Paint.Align.CENTER
				rect.centerX()
			}
		}
		val metrics = paint.fontMetrics
		// Baseline y: TOP puts the font's top at rect.top, since metrics.top is negative. Any
		// anchor other than TOP or BOTTOM centers the text, e.g. a rect from 0 to 100 with top -20
		// and bottom 5 gives 57.5.
		val y = when(vertical) {
			Anchor.TOP -> rect.top - metrics.top
			Anchor.BOTTOM -> rect.bottom - metrics.bottom
			else -> ((rect.bottom + rect.top) - metrics.bottom - metrics.top) / 2
		}
		canvas.drawText(text, x, y, paint)
		paint.textAlign = originalAlign
	}

	/**
	 * Saves the canvas, runs [block], restores the canvas.
	 */
	fun withSavedCanvas(canvas : Canvas, block : (Canvas) -> Unit) {
		canvas.save()
		block(canvas)
		canvas.restore()
	}
}
