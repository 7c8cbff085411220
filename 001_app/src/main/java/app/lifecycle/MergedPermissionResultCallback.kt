package app.lifecycle

import app.result.Result
import app.result.ResultCallback

internal class MergedPermissionResultCallback(
    val callback: ResultCallback<List<Pair<String, Boolean>>>,
    val granted: Array<out String>,
    val permanentlyDenied: Array<out String>,
    val requested: Array<out String>
) : ResultCallback<Result<Map<String, Boolean>>> {
    override fun invoke(result: Result<Map<String, Boolean>>) {
        // A requested permission missing from the result (no value, or a cancelled request's
        // empty map) is reported denied.
        callback(granted.map { it to true } +
                permanentlyDenied.map { it to false } +
                requested.map { it to (result.value?.get(it) == true) })
    }
}
