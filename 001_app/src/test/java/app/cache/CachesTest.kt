/*
 * Checks the memory LRU cache's eviction and counters, that the image executor runs two tasks at
 * once, and the disk cache's trim order.
 */
package app.cache

import app.image.ImageLoaderConfig
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CachesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun memoryCacheCountsHitsAndMissesAndDropsTheLeastRecentlyUsed() {
        // Each value weighs its length, 4; adding c makes 12 of 10 and evicts b, as a was read
        // more recently.
        val cache = LruCache<String>(10) { it.length }
        cache.put("a", "aaaa")
        cache.put("b", "bbbb")
        assertEquals("aaaa", cache.get("a"))
        assertNull(cache.get("c"))
        cache.put("c", "cccc")
        assertNull(cache.get("b"))
        assertEquals("aaaa", cache.get("a"))
        // Hits are the two reads of a; misses are c before its put and the evicted b.
        assertEquals(2, cache.hitCount())
        assertEquals(2, cache.missCount())
        assertEquals(8, cache.size())
    }

    @Test
    fun anImageExecutorRunsItsTasksSideBySide() {
        val executor = ImageLoaderConfig.createExecutor(2, "imageRequestThread")
        val bothStarted = CountDownLatch(2)
        class Task : Runnable, Comparable<Task> {
            // Each task waits for the other; run one at a time, the latch would not reach zero
            // within five seconds.
            override fun run() { bothStarted.countDown(); bothStarted.await(10, TimeUnit.SECONDS) }
            override fun compareTo(other: Task) = 0
        }
        repeat(2) { executor.execute(Task()) }
        assertTrue(bothStarted.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun diskCacheTrimsTheOldestFilesFirst() {
        val dir = folder.newFolder("images")
        // Three 10-byte files, 30 in all, dated old to new; trimming to 25 drops only the oldest,
        // leaving 20.
        val files = listOf("old", "mid", "new").mapIndexed { i, name ->
            dir.resolve(name).apply { writeBytes(ByteArray(10)); setLastModified(1_000_000L * (i + 1)) }
        }
        DiskCache.DiskCacheBuilder<ByteArray>().apply { directory = dir; maxSize = 25 }.build().trimToSize()
        assertFalse(files[0].exists())
        assertTrue(files[1].exists() && files[2].exists())
    }
}
