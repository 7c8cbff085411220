package app.http

import app.cache.LruCache
import app.log.Logger
import app.context.BuildFlags
import app.context.StopWatch
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.EMPTY_BYTE_ARRAY
import okhttp3.internal.EMPTY_RESPONSE
import okhttp3.internal.cache.CacheStrategy
import okhttp3.internal.http.RealResponseBody
import okio.Buffer

/**
 *
 * 支持：
 *
 * 1、同时使用内存和磁盘缓存
 * 2、支持根据单个请求移除缓存的头信息
 * 3、支持缓存多种 content-type
 * 4、支持根据自定义规则创建缓存头
 * 5、支持 Vary 响应头部
 *
 * 请求头：可以通过在请求头添加 Cache-Control,Cache_Memory,Cache_Disk 来控制缓存
 *
 * Cache-Control:Cache-Control 请求头支持以下指令 max-age、max-stale、min-fresh
 *
 * Cache_Memory、Cache_Disk：是否允许使用该缓存方式,字段中的值为 Bool 类型
 *
 * Cache_Vary:通过函数方式创建的 varyRules 是作用于所有请求的，如果你需要为某个请求单独添加不一样的缓存头部，那么这个字段可以实现
 * 多个时可以用逗号分隔
 *
 */
class CacheInterceptor : Interceptor {

    /**
     * 内存缓存接口
     */
    private var cache: LruCache<CachedResponse>? = null

    /**
     * 是否开启内存缓存,默认为 true
     */
    private var memoryEnabled = true

    /**
     * 是否开启磁盘缓存,默认为 true
     */
    private var diskEnabled = true

    /**
     * 是否打开 debug 模式，默认是 BuildFlags.isDebuggable
     */
    var debug = BuildFlags.isDebuggable

    /**
     * 这个函数返回了一个最大时间
     * [Int] -1:没有匹配
     * [Int] 0:不允许缓存
     * [Int] 大于0的数:允许缓存的最大时间 s
     * function(url:HttpUrl,header:[Headers],contentType:[MediaType],contentLength:Long):Int
     */
    private val maxAgeRules = mutableListOf<(HttpUrl, Headers, MediaType, Long) -> Int>()

    /**
     * 这个函数返回了一个 boolean?,值为 [Boolean] 时表示是否允许使用内存缓存,值为 null 时让下一个函数判断
     * 最终值为 null 时使用 memoryEnabled
     * function(url:HttpUrl,header:[Headers],contentType:[MediaType]):Boolean?
     */
    private val memoryRules = mutableListOf<(HttpUrl, Headers, MediaType) -> Boolean?>()

    /**
     * 这个函数返回了一个 boolean?,值为 [Boolean] 时表示是否允许使用磁盘缓存,值为 null 时让下一个函数判断
     * 最终值为 null 时使用 diskEnabled
     * function(url:HttpUrl,header:[Headers],contentType:[MediaType]):Boolean?
     *
     */
    private val diskRules = mutableListOf<(HttpUrl, Headers, MediaType) -> Boolean?>()

    /**
     * 这个函数返回需要参与 Vary 匹配的请求头名称,多个时可以用逗号分隔
     * function(url:HttpUrl,header:[Headers],contentType:[MediaType]):String
     */
    private val varyRules = mutableListOf<(HttpUrl, Headers, MediaType) -> String>()

    /**
     * 按 JVM 最大内存的比例设置内存缓存大小
     * @param fraction
     * @return [CacheInterceptor]
     */
    fun setMemoryFraction(fraction: Float): CacheInterceptor {
        // The fraction scales the JVM's max heap in bytes; 0.1 with a 256 MB heap gives about 26.8
        // million bytes. roundToInt caps the value at Int.MAX_VALUE.
        return setMaxSize((Runtime.getRuntime().maxMemory() * fraction).roundToInt())
    }

    /**
     * 设置内存缓存大小,小于等于 0 时关闭内存缓存
     * @param maxSize
     * @return [CacheInterceptor]
     */
    fun setMaxSize(maxSize: Int): CacheInterceptor {
        // The old cache is cleared and dropped first, so a size of 0 or less leaves no memory
        // cache at all.
        cache?.clear()
        cache = null
        if (maxSize > 0)
            // Size is measured in body bytes through getBodySize, not in entries.
            cache = LruCache(maxSize) { it.getBodySize() }
        return this
    }

    /**
     * 添加是否允许磁盘缓存的过滤器
     * @param rule
     * @return [CacheInterceptor]
     */
    fun addDiskRule(rule: (url: HttpUrl, headers: Headers, contentType: MediaType) -> Boolean?): CacheInterceptor {
        diskRules.add(rule)
        return this
    }


    /**
     * Adds and returns a maximum cache duration TTL filter.
     * Rules are evaluated in order; the largest value wins, and a result of 0 stops further evaluation.
     *
     * @param rule a higher order function that returns the cache duration TTL in seconds
     * for a given url,headers,media type and content length.
     *
     * Use -1 of no matches, 0 for no cache allowed.
     * Any value greater than zero means allowed cache capped at the returned TTL in seconds.
     */
    fun addMaxAgeRule(rule: (url: HttpUrl, headers: Headers, contentType: MediaType, contentLength: Long) -> Int): CacheInterceptor {
        maxAgeRules.add(rule)
        return this
    }

    /**
     * Adds and returns a memory cache filter.
     * The rule will be used only if previous filters return null
     *
     * @param rule filter that indicates whether to use memory cache for a given url,headers,media type
     */
    fun addMemoryRule(rule: (url: HttpUrl, headers: Headers, contentType: MediaType) -> Boolean?): CacheInterceptor {
        memoryRules.add(rule)
        return this
    }

    /**
     * Adds and returns a max age, memory and disk cache filters for one or more content types.
     * These filters only apply to responses whose content type matches one of the given types.
     *
     * [Int] -1 means no filters applied
     * [Int] 0 means no cache is allowed at all
     * [Int] greater than 0 means allowed cache TTL capped at the set value
     *
     * @param maxAge cache duration in seconds
     * @param inMemory whether to cache in memory
     * @param onDisk whether to cache on disk
     * @param contentTypes string list of content types i.e. ("application/json","text/html"...)
     */
    fun addContentTypes(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?, vararg contentTypes: String): CacheInterceptor {
        addMediaTypes(maxAge, inMemory, onDisk, *contentTypes.map { it.toMediaType() }.toTypedArray())
        return this
    }

    /**
     * Adds and returns a max age, memory and disk cache filters for one or more content types.
     * These filters only apply to responses whose content type matches one of the given types.
     *
     * [Int] -1 means no filters applied
     * [Int] 0 means no cache is allowed at all
     * [Int] greater than 0 means allowed cache TTL capped at the set value
     *
     * @param maxAge cache duration in seconds
     * @param inMemory whether to cache in memory
     * @param onDisk whether to cache on disk
     * @param contentTypes media type list
     */
    fun addMediaTypes(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?, vararg contentTypes: MediaType): CacheInterceptor {
        addMaxAgeRule { _, _, contentType, _ ->
            return@addMaxAgeRule when (contentTypes.any { MimeTypes.matches(contentType, it) }) {
                true -> maxAge
                else -> -1
            }
        }
        // A null flag adds no rule, leaving the decision to other rules or the default.
        if (inMemory != null) {
            addMemoryRule { _, _, contentType ->
                return@addMemoryRule when (contentTypes.any { MimeTypes.matches(contentType, it) }) {
                    true -> inMemory
                    else -> null
                }
            }
        }
        if (onDisk != null) {
            addDiskRule { _, _, contentType ->
                return@addDiskRule when (contentTypes.any { MimeTypes.matches(contentType, it) }) {
                    true -> onDisk
                    else -> null
                }
            }
        }
        return this
    }

    /**
     * js缓存
     * @param maxAge
     * @param inMemory
     * @param onDisk
     * @return [CacheInterceptor]
     */
    fun cacheJavascript(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?): CacheInterceptor {
        return addContentTypes(maxAge, inMemory, onDisk, "*/javascript")
    }

    /**
     * css缓存
     * @param maxAge
     * @param inMemory
     * @param onDisk
     * @return [CacheInterceptor]
     */
    fun cacheCss(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?): CacheInterceptor {
        return addContentTypes(maxAge, inMemory, onDisk, "text/css")
    }

    /**
     * html缓存
     * @param maxAge
     * @param inMemory
     * @param onDisk
     * @return [CacheInterceptor]
     */
    fun cacheHtml(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?): CacheInterceptor {
        return addContentTypes(maxAge, inMemory, onDisk, "text/html")
    }

    /**
     * 图片缓存
     * @param maxAge
     * @param inMemory
     * @param onDisk
     * @return [CacheInterceptor]
     */
    fun cacheImages(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?): CacheInterceptor {
        return addContentTypes(maxAge, inMemory, onDisk, "image/*")
    }

    /**
     * 音频缓存
     * @param maxAge
     * @param inMemory
     * @param onDisk
     * @return [CacheInterceptor]
     */
    fun cacheAudio(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?): CacheInterceptor {
        return addContentTypes(maxAge, inMemory, onDisk, "audio/*")
    }

    /**
     * 视频缓存
     * @param maxAge
     * @param inMemory
     * @param onDisk
     * @return [CacheInterceptor]
     */
    fun cacheVideo(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?): CacheInterceptor {
        return addContentTypes(maxAge, inMemory, onDisk, "video/*")
    }

    /**
     * 字体缓存
     * @param maxAge
     * @param inMemory
     * @param onDisk
     * @return [CacheInterceptor]
     */
    fun cacheFonts(maxAge: Int, inMemory: Boolean?, onDisk: Boolean?): CacheInterceptor {
        return addContentTypes(
            maxAge,
            inMemory,
            onDisk,
            "font/*",
            "application/x-font-ttf",
            "application/x-font-truetype",
            "application/x-font-opentype",
            "application/font-woff",
            "application/font-woff2",
            "application/vnd.ms-fontobject",
            "application/font-sfnt"
        )
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val stopWatch = StopWatch.create()
        // Order is memory, then disk, then network; each step returns null to fall through, and
        // only the network step always yields a response.
        return tryMemoryCache(request, stopWatch) ?: tryDiskCache(chain, stopWatch) ?: tryNetwork(chain, stopWatch)
    }

    private fun splitVaryNames(
        vary: TreeSet<String>?,
        input: String
    ): TreeSet<String> {
        // Names are compared without case, so "Accept" and "accept" count once.
        val set = vary ?: TreeSet(String.CASE_INSENSITIVE_ORDER)
        input.split(',').forEach {
            // Empty names from input such as "a,,b" are added as blank entries.
            set.add(it.trim())
        }
        return set
    }

    /**
     * 尝试使用磁盘缓存
     * @param chain
     * @param stopWatch
     * @return [Response?]
     */
    private fun tryDiskCache(chain: Interceptor.Chain, stopWatch: StopWatch): Response? {
        stopWatch.start()
        val cachedOrNull = fetchAndCache(chain, true)
        stopWatch.stop()
        if (cachedOrNull != null) {
            log("从磁盘缓存中获取到数据", chain.request().url.toString(), stopWatch.toString())
        }
        return cachedOrNull
    }

    /**
     * 计算头部的过期时间
     * @param request
     * @param response
     * @return [Long]
     */
    private fun maxAgeMillis(request: Request, response: Response): Long {
        val maxAge = computeMaxAge(request, response).toLong()
        // Zero and -1 are passed on as they are, so callers can tell "not cacheable" apart from
        // "no match".
        return if (maxAge > 0) TimeUnit.SECONDS.toMillis(maxAge) else maxAge
    }


    /**
     * 计算头部过期时间
     * @param request
     * @param response
     * @return [Int]
     */
    private fun computeMaxAge(request: Request, response: Response): Int {
        // A response that OkHttp's CacheStrategy rejects is never cached, whatever the rules say.
        if (!CacheStrategy.isCacheable(response, request)) {
            return 0
        }
        val maxAge = request.cacheControl.maxAgeSeconds
        // A max-age on the request overrides every rule and the response header, including
        // max-age=0.
        if (maxAge >= 0) {
            return maxAge
        }
        val url = request.url
        val headers = request.headers
        val contentType = response.body?.contentType() ?: MimeTypes.defaultMimeType
        val contentLength = response.body?.contentLength() ?: 0L
        var max = -1
        maxAgeRules.forEach { rule ->
            if (max == 0) return@forEach
            // Keeps the largest value seen so far, so a later rule returning -1 cannot lower an
            // earlier match; with results 60, -1, 300 the value is 300.
            max = rule.invoke(url, headers, contentType, contentLength).coerceAtLeast(max)
        }

        return when {
            // A rule result of 0 forbids caching even when the response declares its own max-age;
            // otherwise the larger of the rule value and the response max-age is used, so rules 60
            // with response max-age=120 gives 120.
            max == 0 -> max
            else -> max.coerceAtLeast(response.cacheControl.maxAgeSeconds)
        }
    }

    /**
     * 尝试使用内存缓存
     * @param request
     * @param stopWatch
     * @return [Response?]
     */
    private fun tryMemoryCache(request: Request, stopWatch: StopWatch): Response? {
        stopWatch.start()
        val key = Cache.key(request.url)
        val cached = this.cache?.get(key)
        return if (cached != null) {
            if (isMemoryCacheable(request, cached.getResponse()) && isFresh(
                    request,
                    cached.getResponse()
                )
            ) {
                stopWatch.stop()
                log("从内存缓存中获取数据", request.url.toString(), stopWatch.toString())
                // TTL is recomputed for this request, because request max-age and rules may differ
                // from when the entry was stored.
                cached.toResponse(computeMaxAge(request, cached.getResponse()))
            } else {
                // Entries that are stale or no longer allowed in memory are dropped right away, so
                // the next lookup goes to disk.
                this.cache?.remove(key)
                null
            }
        } else {
            null
        }
    }

    /**
     * 从网络获取数据
     * @param chain
     * @param stopWatch
     * @return [Response]
     */
    private fun tryNetwork(chain: Interceptor.Chain, stopWatch: StopWatch): Response {
        stopWatch.start()
        val response = fetchAndCache(chain, false)
        return if (response != null) {
            stopWatch.stop()
            log("从服务器中获取到数据", chain.request().url.toString(), stopWatch.toString())
            response
        } else {
            // Unreachable in practice, since a network fetch returns either a failed response or a
            // non-null response.
            throw IllegalStateException("remote response is null")
        }
    }


    /**
     * 获取服务器端数据并缓存到本地
     * @param chain
     * @param fromCache
     * @return [Response?]
     */
    private fun fetchAndCache(
        chain: Interceptor.Chain,
        fromCache: Boolean
    ): Response? {
        val request = chain.request()
        // Cache control headers go to the next stage only as FORCE_CACHE or FORCE_NETWORK; the
        // Cache_* control headers are stripped so they are not sent on.
        var response = chain.proceed(
            request.newBuilder().stripCacheHeaders()
                .cacheControl(if (fromCache) CacheControl.FORCE_CACHE else CacheControl.FORCE_NETWORK)
                .build()
        )
        if (!response.isSuccessful) { //请求失败
            // A failed cache lookup (for example 504 from FORCE_CACHE) is closed and returns null so
            // the caller falls through to the network; a failed network response is passed back as is.
            return if (fromCache) { response.close(); null } else response
        } else {
            val varyValues = collectVaryHeaders(request, response)
            if (varyValues.isNotEmpty()) {
                // Every Vary name gathered from the request header, the rules and the response is
                // folded into one Vary header, so isFresh can later compare against the same set.
                response = response.newBuilder()
                    .removeHeader("Vary")
                    .addHeader("Vary", varyValues.joinToString(","))
                    .build()
            }

            if (fromCache && !isFresh(request, response)) {
                response.close()
                return null //本地数据不新鲜，请求服务器
            }

            val ttl = computeMaxAge(request, response)
            return when {
                // A TTL of 0 or less returns the response untouched, so it goes to neither cache.
                ttl <= 0 -> response
                else -> {
                    val cachedResponse = CachedResponse(response)
                    if (isMemoryCacheable(request, response)) {
                        cache?.put(
                            Cache.key(request.url),
                            cachedResponse
                        )
                    }
                    // A TTL of 0 here removes Cache-Control with no new max-age, which keeps the
                    // disk cache from storing a response it is not allowed to keep.
                    cachedResponse.toResponse(
                        if (isDiskCacheable(request, response)) {
                            ttl
                        } else {
                            0
                        }
                    )
                }
            }
        }
    }

    /**
     * 收集参与 Vary 匹配的请求头名称
     * @param request
     * @param response
     * @return [Set<String>]
     */
    private fun collectVaryHeaders(request: Request, response: Response): Set<String> {
        var set = request.header("Cache_Vary")
            .takeUnless { it.isNullOrBlank() }
            ?.let { splitVaryNames(null, it) }
        val url = request.url
        val headers = request.headers
        val contentType = response.body?.contentType() ?: MimeTypes.defaultMimeType
        varyRules.forEach { vary ->
            set = splitVaryNames(set, vary.invoke(url, headers, contentType))
        }
        response.headers.forEach {
            // Matches by prefix without case, so "Vary" and HTTP/2's "vary" both count.
            if (it.first.startsWith("Vary", ignoreCase = true)) {
                set = splitVaryNames(set, it.second)
            }
        }
        return set ?: emptySet()
    }

    /**
     * 判断请求数据是否允许缓存
     * @param request
     * @param response
     * @param inMemory
     * @return [Boolean]
     */
    private fun isCacheAllowed(request: Request, response: Response, inMemory: Boolean): Boolean {
        // With no memory cache configured, memory caching is always refused, before headers or
        // rules are looked at.
        if (this.cache == null && inMemory) {
            return false
        }
        val header = if (inMemory) "Cache_Memory" else "Cache_Disk"
        val rules = if (inMemory) memoryRules else diskRules
        val enabledByDefault = if (inMemory) memoryEnabled else diskEnabled

        // A per-request Cache_Memory or Cache_Disk header wins over all rules; only the text
        // "true" (any case) enables caching, any other value disables it.
        val value = request.header(header)?.toBoolean()
        if (value != null) {
            return value
        }

        val url = request.url
        val headers = request.headers
        val contentType = response.body?.contentType() ?: MimeTypes.defaultMimeType
        var result: Boolean? = null
        rules.forEach {
            // The first rule that gives a non-null answer decides, and later rules are not asked.
            if (result == null) {
                result = it.invoke(url, headers, contentType)
            }
        }

        // With no rule deciding, memoryEnabled or diskEnabled applies.
        return result ?: enabledByDefault

    }

    /**
     * Whether disk cache is allowed
     */
    private fun isDiskCacheable(request: Request, response: Response): Boolean {
        return isCacheAllowed(request, response, inMemory = false)
    }

    /**
     * Whether memory cache is allowed
     */
    private fun isMemoryCacheable(request: Request, response: Response): Boolean {
        return isCacheAllowed(request, response, inMemory = true)
    }

    /**
     * 判断是否新鲜着
     * @param request
     * @param response
     * @return [Boolean]
     */
    private fun isFresh(request: Request, response: Response): Boolean {
        val maxAge = maxAgeMillis(request, response)
        if (maxAge <= 0) {
            return false
        }

        val minFresh = when {
            request.cacheControl.minFreshSeconds > 0 ->
                TimeUnit.SECONDS.toMillis(request.cacheControl.minFreshSeconds.toLong())
            else -> 0L
        }
        val maxStale = when {
            request.cacheControl.maxStaleSeconds > 0 ->
                TimeUnit.SECONDS.toMillis(request.cacheControl.maxStaleSeconds.toLong())
            else -> 0L
        }
        // Entry expires at receive time plus max-age, less min-fresh, plus max-stale; received at
        // 1000 ms with max-age 60 s, min-fresh 10 s, no max-stale gives 51000 ms.
        val expiresAt = response.receivedResponseAtMillis + maxAge - minFresh + maxStale
        if (expiresAt <= System.currentTimeMillis()) {
            return false
        }
        val originalRequestHeaders = request.headers
        val cachedRequestHeaders = response.request.headers

        // Each named header must have the same value list in the current request and in the
        // request that produced the cached response; with no Vary names this check passes.
        val matchVaryHeaders = collectVaryHeaders(request, response).all {
            originalRequestHeaders.values(it) == cachedRequestHeaders.values(it)
        }

        //缓存的 Vary header 和发送请求的 Vary header 是不同 则不使用该缓存
        if (!matchVaryHeaders) {
            return false
        }


        return true
    }

    private fun log(vararg message: String) {
        if (debug) {
            Logger.debug(*message)
        }
    }

    private fun Request.Builder.stripCacheHeaders(): Request.Builder {
        removeHeader("Cache_Vary")
        removeHeader("Cache_Memory")
        removeHeader("Cache_Disk")
        return this
    }

    /**
     * Holds a response with its body read fully into memory, so the same bytes can build any
     * number of fresh responses; the original body is consumed once, in the secondary constructor.
     */
    private class CachedResponse(
        private val response: Response,
        private val bodyBytes: ByteArray,
    ) {
        /**
         * Copy with body and linked responses cleared, used as the cacheResponse of rebuilt
         * responses so it never holds a body or a response chain.
         */
        private val strippedResponse = response.newBuilder()
            .body(null)
            .cacheResponse(null)
            .networkResponse(null)
            .priorResponse(null)
            .build()

        /**
         * Reading the body here consumes the source stream, so the source response must not be
         * read again; a missing body becomes an empty array.
         */
        constructor(source: Response) : this(source, source.body?.bytes() ?: EMPTY_BYTE_ARRAY)

        fun getResponse() = response
        fun toResponse(maxAge: Int): Response {
            val cachedResponse = response.newBuilder()
                .cacheResponse(strippedResponse)
                .networkResponse(null)
                .body(
                    if (bodyBytes.isEmpty()) EMPTY_RESPONSE else RealResponseBody(
                        response.header("Content-Type"),
                        bodyBytes.size.toLong(),
                        Buffer().apply { write(bodyBytes) }
                    )
                )
            if (maxAge >= 0) {
                cachedResponse.removeHeader("Cache-Control")
                cachedResponse.removeHeader("pragma")
                if (maxAge > 0) {
                    cachedResponse.addHeader("Cache-Control", "max-age=$maxAge")
                }
            }
            return cachedResponse.build()
        }

        /**
         * Returns the size in bytes
         */
        fun getBodySize(): Int {
            // An empty body still weighs 1, so every entry adds to the LruCache size; a 10-byte
            // body weighs 10.
            return if (bodyBytes.isNotEmpty()) bodyBytes.size else 1
        }
    }
}
