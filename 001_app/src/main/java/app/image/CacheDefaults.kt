/*
 * Hands out preconfigured builders for the image disk cache and memory cache. Each call returns a
 * new builder, so a caller can change it before build.
 */
package app.image

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.cache.CacheSettings
import app.cache.DiskCache
import app.cache.LruCache
import app.context.AppContext
import java.io.File

object CacheDefaults {
  fun createDefaultDiskCacheBuilder() = createDiskCacheBuilder()
  fun createDefaultMemoryCacheBuilder() = createMemoryCacheBuilder()

  private fun createDiskCacheBuilder() = DiskCache.DiskCacheBuilder<ByteArray>().apply {
    directory = File(AppContext.application.cacheDir, "image")
    // 20 shl 20 is 20 × 1,048,576 = 20,971,520 bytes.
    maxSize = 20L shl 20
    evictionPolicy = CacheSettings.EvictionPolicies.Default
  }

  private fun createMemoryCacheBuilder() = LruCache.MemoryCacheBuilder<Drawable>().apply {
    // A BitmapDrawable, or a DelegatingDrawable wrapping one, is measured by its bitmap's
    // allocated bytes. Any other drawable counts as 1.
    sizer = { drawable ->
      (if (drawable is DelegatingDrawable) drawable.delegate else drawable)
          .let {
            when (it) {
              is BitmapDrawable -> it.bitmap.allocationByteCount
              else -> 1
            }
          }
    }
  }
}
