package app.context

import java.security.MessageDigest

object Md5Hasher {
    fun digestString(input: String): ByteArray =
        digest(input.toByteArray(Charsets.UTF_8))

    fun digest(input: ByteArray): ByteArray {
        // A fresh MessageDigest per call, since instances are not thread-safe.
        val md = MessageDigest.getInstance("MD5")
        md.reset()
        md.update(input)
        return md.digest()
    }
}
