package app.result

/** Receives one result. */
fun interface ResultCallback<in T> {
    /**
     * Called as callback(result); because T is "in", a callback of a supertype also fits.
     */
    operator fun invoke(result: T)
}
