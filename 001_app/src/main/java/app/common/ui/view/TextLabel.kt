package app.common.ui.view

import android.content.Context
import android.view.ViewManager
import android.widget.TextView
import org.jetbrains.anko.custom.ankoView

/** A single text label; [color] is its text colour. */
class TextLabel(ctx: Context) : TextView(ctx) {
    /**
     * Reading gives the colour for the view's current state; writing sets one colour for all
     * states.
     */
    var color: Int
        get() = currentTextColor
        set(value) = setTextColor(value)
}

fun ViewManager.textLabel(init: TextLabel.() -> Unit = {}): TextLabel = ankoView({ TextLabel(it) }, 0, init)
