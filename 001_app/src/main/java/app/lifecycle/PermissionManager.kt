/*
 * Checks and requests runtime permissions. A check passes only if the OS permission is granted and
 * its app-op, when one exists, is allowed. Requests answer already-granted permissions at once and
 * report previously requested permissions that show no rationale as denied without asking. Only
 * the rest are launched through the activity's result registry. The coroutine variants suspend on
 * the same path and cancel the pending request if the coroutine is cancelled.
 */
package app.lifecycle

import android.annotation.TargetApi
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.AppOpsManagerCompat
import app.context.AppContext
import app.result.Cancelable
import app.result.ResultCallback
import com.fenlenor.android.registerLauncherWithoutOwner
import kotlinx.coroutines.suspendCancellableCoroutine

object PermissionManager {

    /**
     * Holds every permission sent to the system dialog in this process. Only these can count as
     * permanently denied, since a permission never requested also shows no rationale.
     */
    private val requestedPermissions = linkedSetOf<String>()
    private val allPermissions by lazy(DeclaredPermissionLister)


    fun isPermissionGranted(permission: String): Boolean {
        val context = AppContext.application
        // The OS permission check for this process; a denial returns false without consulting
        // app-ops.
        val res = context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
        if (res) {
            val op = AppOpsManagerCompat.permissionToOp(permission)
            // A permission with no app-op mapping is granted on the permission check alone.
            if (op == null || op.isEmpty()) {
                return true
            }
            // Records the op use for this package and returns its mode; any mode other than
            // MODE_ALLOWED reads as denied.
            return AppOpsManagerCompat.noteProxyOpNoThrow(context, op, context.packageName) == AppOpsManagerCompat.MODE_ALLOWED
        }
        return res
    }

    /**
     * No permissions gives an empty map, and all() over nothing is true.
     */
    fun hasAllPermissions(vararg permission: String): Boolean = checkPermissions(*permission).values.all { it }

    fun checkPermissions(vararg permissions: String): Map<String, Boolean> {
        // Duplicate names collapse into one map key.
        return if (permissions.isEmpty()) emptyMap() else mutableMapOf<String, Boolean>().apply {
            permissions.forEach {
                this[it] = isPermissionGranted(it)
            }
        }
    }

    suspend fun coRequestAllPermissions(activity: ComponentActivity, vararg permissions: String): Boolean {
        return coRequestPermissions(activity, *permissions).all {
            it.second
        }
    }

    /**
     * [Pair.first] is permission, [Pair.second] is result
     */
    suspend fun coRequestPermissions(activity: ComponentActivity, vararg permissions: String): List<Pair<String, Boolean>> {
        // The launcher defers requestPermissionsWith until awaitPermissionResult supplies a
        // callback that resumes this coroutine.
        return awaitPermissionResult(PermissionRequestLauncher(activity, permissions))
    }

    private suspend fun awaitPermissionResult(launcher: (ResultCallback<List<Pair<String, Boolean>>>) -> Cancelable): List<Pair<String, Boolean>> {
        return suspendCancellableCoroutine { cont ->
            val cancelable = launcher(ContinuationResultCallback(cont))
            // Cancelling the coroutine invokes the returned Cancelable to drop the pending
            // request.
            cont.invokeOnCancellation(ResumeOnCancel(cancelable))
        }
    }

    fun requestPermissions(activity: ComponentActivity, permissions: Array<out String>, callback: ResultCallback<Boolean>): Cancelable = requestPermissionsWith(activity, permissions, AllGrantedCallback(callback))

    /**
     * [Pair.first] is permission, [Pair.second] is result
     */
    fun requestPermissionsWith(activity: ComponentActivity, permissions: Array<out String>, callback: ResultCallback<List<Pair<String, Boolean>>>): Cancelable {
        return requestPermissionsInternal(activity.activityResultRegistry, activity, permissions, callback)
    }

    private fun requestPermissionsInternal(activityResultRegistry: ActivityResultRegistry, activity: Activity, permissions: Array<out String>, callback: ResultCallback<List<Pair<String, Boolean>>>): Cancelable {
        // For input [CAMERA, RECORD_AUDIO] with only CAMERA granted, denied is [RECORD_AUDIO].
        val denied = checkPermissions(*permissions).filterValues { !it }.keys.toTypedArray()
        if (denied.isEmpty()) {
            // Nothing needs asking, so the callback runs synchronously and an already-cancelled
            // handle is returned.
            callback(permissions.map { it to true })
            return Cancelable.cancelled()
        } else {
            val granted = permissions.filterNot { it in denied }.toTypedArray()
            // This runs before the addAll below, so a permission requested for the first time in
            // this call is never treated as permanently denied.
            val permanentlyDenied = getPermanentlyDeniedPermissions(activity, *denied)
            val toRequest = denied.filterNot { it in permanentlyDenied }.toTypedArray()
            if (toRequest.isNotEmpty()) {
                // The permissions are recorded before launching, so later calls recognise them as
                // previously requested.
                requestedPermissions.addAll(toRequest)
                // Results are merged with the granted and permanently denied entries, so the
                // callback sees every input permission.
                return activityResultRegistry.registerLauncherWithoutOwner(ActivityResultContracts.RequestMultiplePermissions(), toRequest, MergedPermissionResultCallback(callback, granted, permanentlyDenied, toRequest))
            } else {
                // Every denied permission is permanently denied here, so all are reported false
                // without a dialog. The list order is granted first, then denied, not the input
                // order.
                callback(granted.map { it to true } + denied.map { it to false })
                return Cancelable.cancelled()
            }
        }
    }

    /**
     * Denied permissions that were requested before and no longer show a rationale.
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun getPermanentlyDeniedPermissions(activity: Activity, vararg permissions: String): Array<out String> {
        // Re-checks the given permissions and keeps the denied ones requested before in this
        // process, then only those the activity no longer shows a rationale for.
        return checkPermissions(*permissions)
            .filterValues { !it }.keys
            .filter { it in requestedPermissions }
            .filterNot { activity.shouldShowRequestPermissionRationale(it) }
            .toTypedArray()
    }

}
