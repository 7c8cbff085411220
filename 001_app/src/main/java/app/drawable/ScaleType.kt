/*
 * Int constants for scale modes. The IntDef lets lint check parameters marked @ScaleTypeMode, and
 * matches is plain equality.
 */
package app.drawable

import androidx.annotation.IntDef

@IntDef(ScaleType.CENTER_CROP, ScaleType.CENTER_INSIDE, ScaleType.FIT_WIDTH, ScaleType.FIT_HEIGHT, ScaleType.FIT_XY)
annotation class ScaleTypeMode

/**
 * Defined on every Int, so it compares any two values, not only modes.
 */
fun Int.matches(other: Int) = this == other

object ScaleType {
    const val CENTER_CROP = 0
    const val CENTER_INSIDE = 1
    const val FIT_WIDTH = 2
    const val FIT_HEIGHT = 3
    const val FIT_XY = 4

    @JvmStatic
    @ScaleTypeMode
    fun centerCrop() = CENTER_CROP

    @JvmStatic
    @ScaleTypeMode
    fun centerInside() = CENTER_INSIDE

    @JvmStatic
    @ScaleTypeMode
    fun fitWidth() = FIT_WIDTH

    @JvmStatic
    @ScaleTypeMode
    fun fitHeight() = FIT_HEIGHT

    @JvmStatic
    @ScaleTypeMode
    fun fitXY() = FIT_XY
}
