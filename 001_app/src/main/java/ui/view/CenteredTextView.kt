package ui.view

import android.content.Context
import android.view.Gravity
import android.widget.TextView

/** A text view whose text is centred unless told otherwise. */
open class CenteredTextView(ctx: Context) : TextView(ctx) {
    init {
        // Set in init, so any gravity a caller sets after construction replaces it.
        gravity = Gravity.CENTER
    }
}
