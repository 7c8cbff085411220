package app.media

import android.content.pm.PackageManager
import app.context.AppContext
import org.json.JSONObject

/**
 * The page's permission check, over [app.lifecycle.PermissionManager]: reports which of the app's
 * permissions are granted.
 */
object PermissionManager {

    /**
     * Empty until prepare runs, so an earlier check with the default reports no permissions.
     */
    private var permissions = emptyArray<String>()

    /** Reads the permissions the app's manifest asks for: the ones check looks at by default. */
    fun prepare() {
        val context = AppContext.application
        // requestedPermissions is null when the manifest requests none.
        permissions = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions ?: emptyArray()
    }

    /** Calls back with each permission mapped to whether it is granted. */
    fun check(permissions: Array<String> = this.permissions, callback: (Boolean, JSONObject) -> Unit) {
        // The first argument is always true; the default array is read when check is called.
        callback(true, JSONObject(app.lifecycle.PermissionManager.checkPermissions(*permissions)))
    }
}
