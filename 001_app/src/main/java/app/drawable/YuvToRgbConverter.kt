/*
 * Converts a YUV byte buffer into a new ARGB_8888 bitmap with RenderScript's YUV-to-RGB intrinsic.
 * Each call creates its own RenderScript context and allocations and destroys them before
 * returning.
 */
package app.drawable

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB

object YuvToRgbConverter {
  fun convert(context: Context, bytes: ByteArray, width: Int, height: Int): Bitmap {
    val rs = RenderScript.create(context)
    val u8Element = Element.U8(rs)
    // The input is a flat U8 buffer of exactly bytes.size elements, which the intrinsic reads as
    // NV21.
    val inAllocation = Allocation.createSized(rs, u8Element, bytes.size)
    inAllocation.copyFrom(bytes)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val outAllocation = Allocation.createFromBitmap(rs, bitmap)
    // U8_4 matches the four-byte-per-pixel ARGB_8888 output.
    val yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs))
    yuvToRgbIntrinsic.setInput(inAllocation)
    yuvToRgbIntrinsic.forEach(outAllocation)
    // Results are computed into the allocation and reach the bitmap only through this copy.
    outAllocation.copyTo(bitmap)
    outAllocation.destroy()
    inAllocation.destroy()
    rs.destroy()
    return bitmap
  }
}
