package app.result

/** A registration or pending request that can be called off. */
interface Cancelable {
    val isCancelled: Boolean

    fun cancel()

    /**
     * Calling the object is the same as calling cancel().
     */
    operator fun invoke() = cancel()

    companion object {
        /** Runs onCancel once, on the first cancel. */
        fun cancelableOf(onCancel: () -> Unit): Cancelable = object : Cancelable {
            override var isCancelled = false

            override fun cancel() {
                // Later calls do nothing, so onCancel runs at most once; the flag is set before it
                // runs.
                if (!isCancelled) {
                    isCancelled = true
                    onCancel()
                }
            }
        }

        /** A Cancelable that is cancelled already: nothing was started. */
        fun cancelled(): Cancelable = cancelableOf {}.apply { cancel() }
    }
}
