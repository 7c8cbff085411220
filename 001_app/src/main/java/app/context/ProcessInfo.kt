package app.context

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build

object ProcessInfo {
    private val activityManager by lazy { AppContext.application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager }
    val pid by lazy { android.os.Process.myPid() }
    val processName by lazy {
        // Application.getProcessName is public from API 28. Earlier versions use reflection, then
        // a scan of running processes. The scan throws if no entry matches this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            Reflector.forName("android.app.ActivityThread").callMethod("currentProcessName").getObject() as? String ?: activityManager.runningAppProcesses.first { it.pid == pid }.processName
        }
    }

    fun killProcess() {
        android.os.Process.killProcess(pid)
    }
}
