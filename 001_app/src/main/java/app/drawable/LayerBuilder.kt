/*
 * Collects layers and builds a LayerDrawable, applying outer padding, then each layer's inset and
 * id.
 */
package app.drawable

import android.graphics.drawable.LayerDrawable
import android.os.Build

@BgDrawerDsl
class LayerBuilder {
    private val layers = arrayListOf<LayerItem>()

    val padding = PaddingBuilder()

    /**
     * Layers without a drawable are dropped before indexing, so insets and ids follow positions in
     * the filtered list: if the middle of three layers has no drawable, the third becomes index 1.
     */
    fun build(): LayerDrawable = layers
        .filter {
            it.drawable != null
        }
        .let { list ->
            LayerDrawable(
                list.mapNotNull { it.drawable }.toTypedArray()
            ).also { d ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // LayerDrawable.setPadding exists only from API 23, so on older versions the
                    // padding is skipped.
                    d.setPadding(padding.left, padding.top, padding.right, padding.bottom)
                }
                list.forEachIndexed { index, item ->
                    d.setLayerInset(
                        index,
                        item.inset.left,
                        item.inset.top,
                        item.inset.right,
                        item.inset.bottom
                    )
                    // Layers left at View.NO_ID get that value as their id.
                    d.setId(index, item.id)
                }
            }
        }

    fun addLayer(block: LayerItem.() -> Unit) {
        layers += LayerItem().apply(block)
    }

    fun layer(block: LayerItem.() -> Unit) = addLayer(block)
}
