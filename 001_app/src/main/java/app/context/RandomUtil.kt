package app.context

import java.security.SecureRandom

object RandomUtil {
    /**
     * Returns 0 up to max - 1. max must be positive, or nextInt throws.
     */
    fun randomUpTo(max: Int): Int = randomInRange(0, max)

    /** Returns min up to max - 1, evenly; max must be above min, or nextInt throws. */
    fun randomInRange(min: Int, max: Int): Int {
        val random = SecureRandom()
        return random.nextInt(max - min) + min
    }

    fun randomString(length: Int, charsToUse :String = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"): String {
        val builder = StringBuilder(length)
        val size = charsToUse.length
        repeat(length) {
            // The index always stays below size. An empty charsToUse throws unless length is 0.
            builder.append(charsToUse[randomUpTo(size)])
        }
        return builder.toString()
    }
}
