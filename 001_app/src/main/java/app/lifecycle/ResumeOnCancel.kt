/*
 * Cancellation handler that ignores the cause and invokes the wrapped Cancelable.
 */
package app.lifecycle

import app.result.Cancelable

internal class ResumeOnCancel(val cancelable: Cancelable) : (Throwable?) -> Unit {
    override fun invoke(t: Throwable?) {
        cancelable()
    }
}
