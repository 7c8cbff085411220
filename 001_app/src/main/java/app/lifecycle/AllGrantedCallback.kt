/*
 * Reports true to the wrapped callback only when every pair is granted, so an empty list also
 * gives true.
 */
package app.lifecycle

import app.result.ResultCallback

internal class AllGrantedCallback(val callback: ResultCallback<Boolean>) : ResultCallback<List<Pair<String, Boolean>>> {
    override fun invoke(result: List<Pair<String, Boolean>>) {
        callback(result.all { it.second })
    }
}
