package app.context

class SynchronizedObjectPool<T>(capacity: Int, factory: () -> T, release: (T) -> Unit, matcher: List<T>.(T) -> Boolean) : ObjectPool<T>(capacity, factory, release, matcher) {
    /**
     * The default matcher uses contains, so elements are compared with equals.
     */
    constructor(capacity: Int, factory: () -> T, release: (T) -> Unit) : this(capacity, factory, release, { contains(it) })

    /**
     * Both methods lock on this pool instance.
     */
    override fun acquire(): T = synchronized(this) { super.acquire() }

    override fun release(element: T): Boolean = synchronized(this) { super.release(element) }
}
