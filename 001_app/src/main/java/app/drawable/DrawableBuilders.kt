/*
 * Top-level DSL entry points: each one creates a builder or drawable, runs the caller's block on
 * it and returns the built drawable. The shape functions start from a rectangle GradientDrawable
 * and then let ShapeBuilder apply its settings.
 */
package app.drawable

import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import androidx.annotation.ColorInt
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

@DslMarker
annotation class BgDrawerDsl

/**
 * Runs the block only for a non-NaN value. NaN marks "unset" across these builders, and the
 * contract tells the compiler the block runs in place at most once.
 */
@OptIn(ExperimentalContracts::class)
internal fun Float.doIfValid(block: () -> Unit) {
    contract {
        callsInPlace(block, InvocationKind.AT_MOST_ONCE)
    }
    if (!isNaN()) {
        block()
    }
}

/**
 * Building fails if the block never sets a drawable.
 */
fun clipDrawable(block: ClipDrawableBuilder.() -> Unit): ClipDrawable =
    ClipDrawableBuilder().apply(block).build()

/**
 * The block is optional, so colorDrawable(color) alone returns a plain ColorDrawable.
 */
inline fun colorDrawable(
    @ColorInt
    color: Int,
    block: (ColorDrawable).() -> Unit = {}
): ColorDrawable =
    ColorDrawable(color).apply(block)

/**
 * Runs the block on the drawer's own gradient builder rather than on a new one.
 */
inline fun BackgroundDrawer.configureGradient(
    block: GradientBuilder.() -> Unit
) = gradient.block()

inline fun layerDrawable(
    block: LayerBuilder.() -> Unit
): LayerDrawable = LayerBuilder().apply(block).build()

/**
 * The block's PaddingBuilder receiver is this drawer's padding.
 */
inline fun BackgroundDrawer.configurePadding(
    block: PaddingBuilder.() -> Unit
) = padding.block()

/**
 * The block's receiver is the shape's corners builder, so its settings reach the drawable when the
 * shape applies itself.
 */
@BgDrawerDsl
inline fun ShapeBuilder.configureCornerRadii(
    block: CornerRadiiBuilder.() -> Unit
) {
    corners.run(block)
}

/**
 * Rectangle is set as the default before the builder's settings are applied to the same drawable.
 */
inline fun gradientDrawable(configure: ShapeBuilder.() -> Unit): GradientDrawable {
    val drawable = GradientDrawable()
    drawable.shape = ShapeType.RECTANGLE.value
    ShapeBuilder().apply(configure).applyTo(drawable)
    return drawable
}

/**
 * Another name for gradientDrawable with the same behavior.
 */
inline fun shapeDrawable(block: ShapeBuilder.() -> Unit): GradientDrawable = gradientDrawable(block)

inline fun stateListDrawable(
    block: StateListBuilder.() -> Unit
): StateListDrawable = StateListBuilder().apply(block).build()
