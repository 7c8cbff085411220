package app.result.view

import android.os.Bundle

/** An arguments provider that adds no arguments. */
object NullProvider : () -> Bundle? {
    /**
     * Always null, so no Bundle is ever supplied.
     */
    override fun invoke(): Bundle? = null
}
