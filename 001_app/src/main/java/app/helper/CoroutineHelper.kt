package app.helper

import androidx.activity.ComponentActivity
import app.lifecycle.LifecycleHub

object CoroutineHelper {

    /**
     * Runs block with the resumed activity on top, when it is a ComponentActivity, and returns its
     * result; null when there is none. Inline, so a suspend caller may suspend inside block.
     */
    inline fun <R> withActivity(block: (ComponentActivity) -> R): R? {
        val activity = LifecycleHub.topActivity()
        return (if (activity.isDefined()) activity.get() as? ComponentActivity else null)?.let(block)
    }
}
