package app.context

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import app.lifecycle.LifecycleHub

object BuildFlags {
	/**
	 * The lazy values below are read once per process and then cached.
	 */
	val activityManager by lazy { AppContext.application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager }
	private val packageManager by lazy { AppContext.application.packageManager }
    val uid by lazy { PackageLookup.idOf(AppContext.application.packageName) }
    val versionName by lazy { packageManager.getPackageInfo(AppContext.application.packageName, 0).versionName }
    val versionCode by lazy { packageManager.getPackageInfo(AppContext.application.packageName, 0).versionCode }
    val isDebuggable by lazy { (AppContext.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 }

    fun stopOwnServices() {
		val packageName = AppContext.application.packageName
		// Only the first 100 running services are looked at. The prefix match also catches this
		// app's ":"-suffixed processes.
		activityManager.getRunningServices(100).filter { it.process.startsWith(packageName) }.forEach { i ->
			AppContext.application.stopService(Intent().apply { component = i.service })
		}
		LifecycleHub.instance.finishAllActivities()
		// Ends this process, so nothing after the call runs.
		ProcessInfo.killProcess()
	}
}
