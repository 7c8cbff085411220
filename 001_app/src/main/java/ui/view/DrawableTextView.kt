package ui.view

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView

/** A text view, usually drawn on a shape background, styled through these setters. */
open class DrawableTextView(ctx: Context) : TextView(ctx) {

    fun setTextGravity(gravity: Int) = setGravity(gravity)

    /**
     * The size is in scale-independent pixels, so it follows the user's font scale setting.
     */
    fun setTextSizeSp(size: Float) = setTextSize(TypedValue.COMPLEX_UNIT_SP, size)

    fun setTextTypeface(typeface: Typeface) = setTypeface(typeface)
}
