package app.context

/**
 * Not thread-safe. matcher decides whether an element is already pooled.
 */
open class ObjectPool<T>(private val capacity: Int, private val factory: () -> T, private val release: (T) -> Unit, private val matcher: List<T>.(T) -> Boolean) {
    private val pool: MutableList<T> by lazy { ArrayList<T>(capacity) }

    open fun acquire(): T = if (pool.isNotEmpty()) pool.removeAt(0) else factory()

    /**
     * Throws if the element is already pooled. When the pool is full, returns false without
     * pooling it.
     */
    open fun release(element: T): Boolean = if (pool.matcher(element)) throw IllegalStateException("Already in the pool!") else if (pool.size < capacity) {
        release.invoke(element)
        pool.add(element)
    } else false
}
