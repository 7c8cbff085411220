/*
 * Wraps Android's Base64 so callers encode and decode without line breaks unless they pass other
 * flags.
 */
package app.context

import android.util.Base64

object Base64Codec {
    val instance: Base64Codec get() = this

    fun decode(input: String, flags: Int = Base64.NO_WRAP): ByteArray =
        Base64.decode(input, flags)

    fun encode(input: ByteArray, flags: Int = Base64.NO_WRAP): String =
        Base64.encodeToString(input, flags)
}
