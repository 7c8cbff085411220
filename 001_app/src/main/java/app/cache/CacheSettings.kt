package app.cache

import java.io.File

object CacheSettings {
    /** Orders a full cache's files, the one to drop first at the front. */
    fun interface EvictionPolicy {
        /**
         * Must return the given files; trimToSize deletes in this order until the total fits.
         */
        fun order(files: List<File>): List<File>
    }

    object EvictionPolicies {
        /** The least recently written file goes first. */
        val Default = EvictionPolicy { files -> files.sortedBy { it.lastModified() } }
    }
}
