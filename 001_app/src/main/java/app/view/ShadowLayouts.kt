package app.view

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

/**
 * Builds a ShadowLayout inside an Anko layout, runs block on it, and adds it to this parent.
 */
inline fun ViewManager.shadowLayout(block: ShadowLayout.() -> Unit): ShadowLayout {
	return ankoView({ ShadowLayout(it) }, theme = -1, init = block)
}
