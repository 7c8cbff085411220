/*
 * Holds one layer's drawable, id and inset, which LayerBuilder reads when building.
 */
package app.drawable

import android.graphics.drawable.Drawable
import android.view.View

class LayerItem {
    var id: Int = View.NO_ID

    var drawable: Drawable? = null

    val inset = PaddingBuilder()

    /**
     * The block runs at once and its result replaces any earlier drawable.
     */
    inline fun setDrawable(block: () -> Drawable) {
        drawable = block()
    }

    fun layerId(id: Int) { this.id = id }

    inline fun drawable(block: () -> Drawable) = setDrawable(block)
}
