package app.draw

import android.graphics.Paint

object TextMeasure {
	/**
	 * Gets the total width of the given text in pixels.
	 */
	fun measureTextWidth(paint : Paint, text : String) : Float {
		// Sums per-character widths; this can differ from Paint.measureText because of kerning.
		return getTextWidths(paint, text).sum()
	}

	/**
	 * Returns an array of the width of each character in the text in pixels.
	 */
	fun getTextWidths(paint : Paint, text : String) : FloatArray {
		// The widths array is sized by text.length, one entry per UTF-16 char.
		val widths = FloatArray(text.length)
		paint.getTextWidths(text, widths)
		return widths
	}
}
