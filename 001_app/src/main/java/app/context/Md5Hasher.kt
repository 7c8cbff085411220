package app.context

import java.security.MessageDigest

object Md5Hasher {
    val instance: Md5Hasher get() = this

    // Lower-case hex, as callers use it in file names.
    fun digestString(input: String): String =
        digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    fun digest(input: ByteArray): ByteArray {
        // A fresh MessageDigest per call, since instances are not thread-safe.
        val md = MessageDigest.getInstance("MD5")
        md.reset()
        md.update(input)
        return md.digest()
    }
}
