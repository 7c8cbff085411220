/*
 * Keeps cached files within a byte budget; toBuilder copies the three settings into a builder, so
 * a copy with one setting changed can be built.
 */
package app.cache

import java.io.File

/**
 * A cache directory kept under maxSize bytes: trimToSize drops files in the order evictionPolicy
 * gives until the rest fit.
 */
class DiskCache<T>(val directory: File, val maxSize: Long, val evictionPolicy: CacheSettings.EvictionPolicy) {

    fun trimToSize() {
        directory.mkdirs()
        // Subdirectories count neither toward the size nor for eviction, and a directory that
        // cannot be listed ends the trim.
        val files = directory.listFiles()?.filter { it.isFile } ?: return
        var size = files.sumOf { it.length() }
        for (file in evictionPolicy.order(files)) {
            // The total is checked before each delete: with 150 bytes and maxSize 100, deleting a
            // 30-byte and then a 40-byte file stops at 80.
            if (size <= maxSize) break
            size -= file.length()
            file.delete()
        }
    }

    fun clear() {
        directory.listFiles()?.forEach { it.deleteRecursively() }
    }

    fun toBuilder() = DiskCacheBuilder<T>().also {
        it.directory = directory
        it.maxSize = maxSize
        it.evictionPolicy = evictionPolicy
    }

    class DiskCacheBuilder<T> {
        lateinit var directory: File
        var maxSize = 0L
        var evictionPolicy: CacheSettings.EvictionPolicy = CacheSettings.EvictionPolicies.Default

        fun build() = DiskCache<T>(directory, maxSize, evictionPolicy)
    }
}
