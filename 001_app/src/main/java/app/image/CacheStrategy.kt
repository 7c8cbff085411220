/*
 * Wraps an Int strategy code. The defaults are 3 for memory and 4 for disk.
 */
package app.image

@JvmInline
value class CacheStrategy(val cacheStrategy: Int) {
  companion object {
    val defaultMemoryStrategy = CacheStrategy(3)
    val defaultDiskStrategy = CacheStrategy(4)
  }
}
