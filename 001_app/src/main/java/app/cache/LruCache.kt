package app.cache

/**
 * A memory cache keyed by String that holds at most maxSize, each value weighed by sizer. When a
 * put goes over, the least recently used entries are dropped first.
 */
class LruCache<T : Any>(maxSize: Int, private val sizer: (T) -> Int) :
    androidx.collection.LruCache<String, T>(maxSize) {

    override fun sizeOf(key: String, value: T): Int = sizer(value)

    fun clear() = evictAll()

    fun toBuilder() = MemoryCacheBuilder<T>().also {
        it.sizer = sizer
        // Turns maxSize back into a share of the heap, so build on the same device gives the same
        // limit.
        it.sizeFraction = maxSize().toFloat() / Runtime.getRuntime().maxMemory()
    }

    class MemoryCacheBuilder<T : Any> {
        /** Every value weighs 1 unless told otherwise. */
        var sizer: (T) -> Int = { 1 }

        /** The share of the JVM's largest heap, in bytes, that the cache may hold. */
        var sizeFraction = 0.1f

        /**
         * coerceIn keeps the limit between 1 and Int.MAX_VALUE; a 256 MiB heap at 0.1 gives
         * 26843546.
         */
        fun build() = LruCache(
            (Runtime.getRuntime().maxMemory() * sizeFraction).toLong().coerceIn(1, Int.MAX_VALUE.toLong()).toInt(),
            sizer
        )
    }
}
