/*
 * Anko-built text labels: Label wraps its DrawableTextView's text, size, colour, typeface and
 * gravity in label* properties, and textBlock adds a plain TextView.
 */
package core.widget

import android.content.Context
import android.graphics.Typeface
import android.view.ViewManager
import android.widget.TextView
import org.jetbrains.anko.custom.ankoView
import ui.view.DrawableTextView

/** A text label styled through its label* properties ([labelSize] in sp). */
class Label(ctx: Context) : DrawableTextView(ctx) {
    var labelText: CharSequence
        get() = text
        set(value) { text = value }

    /**
     * Starts as the view's default size converted from pixels to sp, e.g. 42 px at scaled density
     * 3 gives 14; the setter passes the value to textSize, which takes sp.
     */
    var labelSize: Float = textSize / resources.displayMetrics.scaledDensity
        set(value) { field = value; textSize = value }

    var labelColor: Int
        get() = currentTextColor
        set(value) = setTextColor(value)

    var labelTypeface: Typeface?
        get() = typeface
        set(value) { typeface = value }

    var labelGravity: Int
        get() = gravity
        set(value) { gravity = value }
}

fun ViewManager.label(init: Label.() -> Unit = {}): Label = ankoView({ Label(it) }, 0, init)

/** A plain block of text. */
fun ViewManager.textBlock(init: TextView.() -> Unit = {}): TextView = ankoView({ TextView(it) }, 0, init)
