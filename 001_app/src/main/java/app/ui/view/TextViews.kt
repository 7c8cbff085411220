/*
 * Anko builders: each creates its text view with no theme override (0), runs configure on it, adds
 * it to this ViewManager and returns it.
 */
package app.ui.view

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView
import ui.view.CenteredTextView
import ui.view.DrawableTextView

fun ViewManager.centeredTextView(configure: CenteredTextView.() -> Unit = {}): CenteredTextView =
    ankoView({ CenteredTextView(it) }, 0, configure)

fun ViewManager.drawableTextView(configure: DrawableTextView.() -> Unit = {}): DrawableTextView =
    ankoView({ DrawableTextView(it) }, 0, configure)
