package app.common.widget.text

import android.view.ViewManager
import android.widget.TextView
import org.jetbrains.anko.custom.ankoView

/** Sets up the text view it was made for ([textSize] in sp). */
class TextConfig(private val view: TextView) {
    fun text(text: CharSequence) { view.text = text }

    fun textSize(size: Float) { view.textSize = size }

    fun textColor(color: Int) = view.setTextColor(color)
}

/**
 * Views are made through ankoView with theme 0, so no theme overlay wraps the parent's context.
 */
object TextFactory {
    /** Adds to [parent] a text view set up by [config], and returns it. */
    fun addText(parent: ViewManager, config: TextConfig.() -> Unit): TextView =
        parent.ankoView({ TextView(it) }, 0) { TextConfig(this).config() }
}
