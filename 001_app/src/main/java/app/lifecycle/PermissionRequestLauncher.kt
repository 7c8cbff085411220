/*
 * Defers a permission request until a callback exists. Invoking it runs requestPermissionsWith for
 * the stored activity and permissions and returns that call's Cancelable.
 */
package app.lifecycle

import androidx.activity.ComponentActivity
import app.result.Cancelable
import app.result.ResultCallback

internal class PermissionRequestLauncher(val activity: ComponentActivity, val permissions: Array<out String>) : (ResultCallback<List<Pair<String, Boolean>>>) -> Cancelable {
    override fun invoke(cb: ResultCallback<List<Pair<String, Boolean>>>): Cancelable {
        return PermissionManager.requestPermissionsWith(activity, permissions, cb)
    }
}
