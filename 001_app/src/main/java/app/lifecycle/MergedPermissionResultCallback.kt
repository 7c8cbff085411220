package app.lifecycle

import app.result.Result
import app.result.ResultCallback

internal class MergedPermissionResultCallback(
    val callback: ResultCallback<List<Pair<String, Boolean>>>,
    val granted: Array<out String>,
    val permanentlyDenied: Array<out String>
) : ResultCallback<Result<Map<String, Boolean>>> {
    override fun invoke(result: Result<Map<String, Boolean>>) {
        // A null result value drops the requested permissions, so only granted and permanently
        // denied entries are reported.
        callback(granted.map { it to true } +
                permanentlyDenied.map { it to false } +
                (result.value?.map { it.key to it.value } ?: emptyList()))
    }
}
