package com.fenlenor.android.renderer

/** What a renderer holds until its owner is destroyed; release() ends it and never returns normally. */
interface PendingActions {
    /**
     * Because the return type is Nothing, the compiler treats any code after release() as
     * unreachable.
     */
    fun release(): Nothing
}
