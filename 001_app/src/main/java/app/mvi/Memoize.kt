/*
 * Wraps a function so it keeps only its most recent arguments and result. It returns the stored
 * result when called again with equal arguments and recomputes otherwise. Each returned function
 * keeps its own captured cache.
 */
package app.mvi

import app.format.Option

fun <P1, R> memoize(f:(P1) -> R):(P1) -> R{
    // cache the previous parameter
    var lastInput: P1? = null
    var lastResult: Option<R> = Option.of(null)
    fun memoized(input: P1): R {
        // Arguments are compared with ==, so equal but distinct objects hit the cache. Calls with
        // 1, 2, 1 compute three times because only one entry is kept.
        return if (lastInput == input && lastResult.isDefined()) {
            lastResult.get()
        } else {
            lastInput = input
            val r: R = f(input)
            lastResult = Option.SomeOption(r)
            r
        }
    }
    return ::memoized
}

fun <P1, P2, P3, R> memoize3(f: (P1, P2, P3) -> R): (P1, P2, P3) -> R {
    // cache the previous parameter
    var lastP1: P1? = null
    var lastP2: P2? = null
    var lastP3: P3? = null
    var lastResult: Option<R> = Option.of(null)
    fun memoized(p1: P1, p2: P2, p3: P3): R {
        return if (lastP1 == p1 && lastP2 == p2 && lastP3 == p3 &&
            lastResult.isDefined()) {
            lastResult.get()
        } else {
            lastP1 = p1
            lastP2 = p2
            lastP3 = p3
            val r = f(p1, p2, p3)
            lastResult = Option.SomeOption(r)
            r
        }
    }
    return ::memoized
}
