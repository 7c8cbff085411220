/*
 * Bridges the callback-based permission request into a coroutine by resuming the continuation
 * waiting in awaitPermissionResult with the result list.
 */
package app.lifecycle

import app.result.ResultCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ContinuationResultCallback(val cont: CancellableContinuation<List<Pair<String, Boolean>>>) : ResultCallback<List<Pair<String, Boolean>>> {
    override fun invoke(result: List<Pair<String, Boolean>>) {
        cont.resume(result)
    }
}
