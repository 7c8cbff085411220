/*
 * Bundles the image loader's settings into one value: caches, cache strategies (a default plus
 * per-SourceType entries), per-SourceType request option factories, per-ImageType decoder
 * factories and an optional Bitmap.Config. Every construction, including copy, also starts two
 * thread pools and a main-thread Handler. equals, hashCode and toString leave these out. Builder
 * copies a config, takes edits, builds a new instance and then sets its pool sizes. init trims the
 * disk cache.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import app.cache.DiskCache
import app.cache.LruCache
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Default arguments are evaluated at each construction, so every default config gets its own cache
 * objects.
 */
data class ImageLoaderConfig(
    val memoryCache: LruCache<Drawable> =
        CacheDefaults.createDefaultMemoryCacheBuilder().apply { sizeFraction = 0.2f }.build(),
    val diskCache: DiskCache<ByteArray> = CacheDefaults.createDefaultDiskCacheBuilder().build(),

    val defaultMemoryStrategy: CacheStrategy = CacheStrategy.defaultMemoryStrategy,
    val defaultDiskStrategy: CacheStrategy = CacheStrategy.defaultDiskStrategy,

    val memoryCacheStrategies: Map<SourceType, CacheStrategy> = emptyMap(),
    val diskCacheStrategies: Map<SourceType, CacheStrategy> = emptyMap(),
    val requestMap: Map<SourceType, () -> HttpClientOption> =
        mapOf(SourceType.KIND_2 to { NoopHttpClient() },
            SourceType.KIND_6 to { DefaultFetcher() },
            SourceType.KIND_3 to { ThreadSafeDecoder() },
            SourceType.KIND_1 to { TimeoutConfig(5000, 15000) },
            SourceType.KIND_5 to { SimpleRequestOption() }
        ),

    val drawableDecoderMap: Map<ImageType, () -> Any> =
        mapOf(ImageType.PNG to { EmptyRequest() },
            ImageType.JPG to { EmptyRequest() }),

    val bitmapConfig: Bitmap.Config? = null) {

  // At most one request thread per processor. Threads start only on demand and exit when idle.
  val imageRequestExecutor = createExecutor(Runtime.getRuntime().availableProcessors(), "imageRequestThread")

  // One core thread with an unbounded queue, so decode tasks run one at a time under the bare
  // thread name.
  val imageDecodeExecutor = createExecutor(1, "imageDecodeThread")

  val mainThreadHandler = Handler(Looper.getMainLooper())

  fun newBuilder() = Builder(this)

  /** Readies the disk cache: its directory is made and trimmed to its size. */
  fun init() = diskCache.trimToSize()

  // Snapshots a config into mutable fields. The maps are copied with toMutableMap, so edits never
  // reach the source config. Only the pools' maximum sizes carry over, not the pools themselves.
  class Builder(config: ImageLoaderConfig) {
    private val memoryCacheBuilder = config.memoryCache.toBuilder()
    private val diskCacheBuilder = config.diskCache.toBuilder()
    private var defaultMemoryStrategy = config.defaultMemoryStrategy
    private var defaultDiskStrategy = config.defaultDiskStrategy
    private val memoryCacheStrategies = config.memoryCacheStrategies.toMutableMap()
    private val diskCacheStrategies = config.diskCacheStrategies.toMutableMap()
    private val requestMap = config.requestMap.toMutableMap()
    private val drawableDecoderMap = config.drawableDecoderMap.toMutableMap()
    private var imageRequestThreads = config.imageRequestExecutor.maximumPoolSize
    private var imageDecodeThreads = config.imageDecodeExecutor.maximumPoolSize
    private var bitmapConfig = config.bitmapConfig

    // Arguments are passed by position in constructor order. A new constructor parameter must be
    // added here too, or build falls back to that parameter's default.
    fun build() = ImageLoaderConfig(memoryCacheBuilder.build(),
        diskCacheBuilder.build(),
        defaultMemoryStrategy,
        defaultDiskStrategy,
        memoryCacheStrategies,
        diskCacheStrategies,
        requestMap,
        drawableDecoderMap,
        bitmapConfig).also {
      // This runs after construction because the constructor always uses the default sizes.
      // ThreadPoolExecutor throws if the value is below 1 or below the core size.
      it.imageRequestExecutor.maximumPoolSize = imageRequestThreads
      it.imageDecodeExecutor.maximumPoolSize = imageDecodeThreads
    }

    fun setDiskCacheDirectory(file: File) = apply { diskCacheBuilder.directory = file }
    fun setDiskCacheSize(size: Long) = apply { diskCacheBuilder.maxSize = size }
    // A later call for the same SourceType replaces the earlier strategy.
    fun putMemoryCacheStrategy(sourceType: SourceType, strategy: CacheStrategy) =
        apply { memoryCacheStrategies[sourceType] = strategy }

    fun putRequest(sourceType: SourceType, option: () -> HttpClientOption) = apply {
      requestMap[sourceType] = option
    }
  }

  // Compares only the nine constructor values. Function values in requestMap and
  // drawableDecoderMap compare by identity, so two maps are equal only if they hold the same
  // factory objects.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ImageLoaderConfig) return false

    if (memoryCache != other.memoryCache) return false
    if (diskCache != other.diskCache) return false
    if (defaultMemoryStrategy != other.defaultMemoryStrategy) return false
    if (defaultDiskStrategy != other.defaultDiskStrategy) return false
    if (memoryCacheStrategies != other.memoryCacheStrategies) return false
    if (diskCacheStrategies != other.diskCacheStrategies) return false
    if (requestMap != other.requestMap) return false
    if (drawableDecoderMap != other.drawableDecoderMap) return false
    if (bitmapConfig != other.bitmapConfig) return false

    return true
  }

  // Uses the same fields as equals with a multiplier of 31. A null bitmapConfig contributes 0.
  override fun hashCode(): Int {
    var result = memoryCache.hashCode()
    result = 31 * result + diskCache.hashCode()
    result = 31 * result + defaultMemoryStrategy.hashCode()
    result = 31 * result + defaultDiskStrategy.hashCode()
    result = 31 * result + memoryCacheStrategies.hashCode()
    result = 31 * result + diskCacheStrategies.hashCode()
    result = 31 * result + requestMap.hashCode()
    result = 31 * result + drawableDecoderMap.hashCode()
    result = 31 * result + (bitmapConfig?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "Configuration(" +
        "memoryCache=$memoryCache, " +
        "diskCache=$diskCache, " +
        "defaultMemoryCacheStrategy=$defaultMemoryStrategy, " +
        "defaultDiskCacheStrategy=$defaultDiskStrategy, " +
        "memoryCacheStrategy=$memoryCacheStrategies, " +
        "diskCacheStrategy=$diskCacheStrategies, " +
        "requestMap=$requestMap, " +
        "drawableDecoderMap=$drawableDecoderMap, " +
        "bitmapConfig=$bitmapConfig" +
        ")"
  }

  companion object {
    /**
     * Shared by every executor of every config and keyed by name. Numbering therefore continues
     * across rebuilds, and a thread created after an idle timeout takes the next free number.
     */
    private val threadNameCounters = ConcurrentHashMap<String, AtomicInteger>()

    /**
     * Core and maximum sizes are both set to threads. Because the PriorityBlockingQueue is
     * unbounded, extra tasks wait rather than add threads. The queue sorts tasks by natural
     * ordering, so every task given to this executor must be Comparable, and tasks run by that
     * order, not by arrival.
     */
    fun createExecutor(threads: Int, name: String) =
        ThreadPoolExecutor(threads,
            threads,
            60,
            TimeUnit.SECONDS,
            PriorityBlockingQueue(),
            ThreadFactory {
              Thread(it).also {
                // Daemon threads do not keep the JVM alive on their own.
                it.isDaemon = true
                // Pools with more than one thread number their threads per name
                val markedName = if (threads == 1) {
                  name
                } else {
                  "${name}_${threadNameCounters.getOrPut(name) { AtomicInteger() }.andIncrement}"
                }
                // getAndIncrement returns the old value, so the first numbered thread is
                // imageRequestThread_0, then imageRequestThread_1.
                it.name = markedName

              }
            }).apply { allowCoreThreadTimeOut(true) }
  }
}
