package app.drawable

import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.ScriptIntrinsicYuvToRGB
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

/*
 * Robolectric creates RenderScript contexts, scripts and allocations but runs no kernel: copies into
 * and out of an allocation and a script's forEach do nothing. These shadows (registered in
 * robolectric.properties) do the work YuvToRgbConverter asks of them: an allocation keeps the bytes
 * copied into it and hands pixels on to a bitmap, and the YUV to RGB intrinsic converts its NV21
 * input as RenderScript's does (BT.601, video range).
 */

@Implements(Allocation::class)
class ShadowAllocation {
    var bytes: ByteArray? = null
    var pixels: IntArray? = null

    @Implementation
    fun copyFrom(d: ByteArray) {
        // The bytes are copied so later changes to the caller's buffer do not alter what forEach
        // converts.
        bytes = d.copyOf()
    }

    @Implementation
    fun copyTo(b: Bitmap) {
        // Pixels are absent if forEach never ran, and then the bitmap is left as it was.
        pixels?.let { b.setPixels(it, 0, b.width, 0, 0, b.width, b.height) }
    }
}

@Implements(ScriptIntrinsicYuvToRGB::class)
class ShadowScriptIntrinsicYuvToRGB {
    private var input: Allocation? = null

    @Implementation
    fun setInput(ain: Allocation) {
        input = ain
    }

    @Implementation
    fun forEach(aout: Allocation) {
        // If no input bytes were copied yet, the output is left untouched.
        val nv21 = Shadow.extract<ShadowAllocation>(input).bytes ?: return
        val width = aout.type.x
        val height = aout.type.y
        Shadow.extract<ShadowAllocation>(aout).pixels = IntArray(width * height) { i ->
            val x = i % width
            val y = i / width
            // NV21 puts chroma after the width*height luma plane, one V,U pair per 2x2 block, V
            // first. For width 4, height 2 and pixel (3,1): 8 + 0 + 2 = 10.
            val vu = width * height + (y / 2) * width + (x / 2) * 2
            // These are BT.601 coefficients in fixed point, scaled by 256. The +128 below rounds
            // before the shift by 8.
            val luma = ((nv21[i].toInt() and 0xff) - 16) * 298
            val v = (nv21[vu].toInt() and 0xff) - 128
            val u = (nv21[vu + 1].toInt() and 0xff) - 128
            val r = ((luma + 409 * v + 128) shr 8).coerceIn(0, 255)
            val g = ((luma - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255)
            val b = ((luma + 516 * u + 128) shr 8).coerceIn(0, 255)
            (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }
    }
}
