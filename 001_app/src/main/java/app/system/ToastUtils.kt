package app.system

import android.annotation.SuppressLint
import android.widget.Toast
import app.context.AppContext
import app.context.NotificationHelper
import app.context.wrap
import app.log.Logger
import java.lang.reflect.Method
import java.lang.reflect.Proxy

object ToastUtils {

    private var lastToast: Toast? = null

    private var serviceHooked = false

    /**
     * Hook Toast 服务，强制使用系统应用的包名
     */
    @SuppressLint("PrivateApi")
    fun hookToastService(): Boolean {
        // The hook is installed at most once; later calls return true at once.
        if (serviceHooked) return true

        try {
            val service = Toast::class.wrap().callMethod("getService").objectOrNull ?: return false

            // 获取 android.app.INotificationManager
            val interfaceClass = Class.forName("android.app.INotificationManager")

            // Every call is forwarded to the original service; only the enqueue calls get their
            // first argument replaced.
            val serviceProxy = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(interfaceClass)) { proxy, method, args ->
                if (method.name == "enqueueToast" || method.name == "enqueueToastEx") {
                    // Switch the package name to the system package
                    args[0] = "android"
                }
                return@newProxyInstance method.invoke(service, *args)
            }

            // The flag turns true only if the proxy was written into Toast's static sService
            // field.
            serviceHooked = Toast::class.wrap().setFieldValue("sService", serviceProxy).isSuccess
        } catch (e: Exception) {
            // On failure the flag stays false, so the next call tries again.
            Logger.logThrowable(e)
        }

        return serviceHooked
    }

    /**
     * 取消上一个 Toast，显示文本为 [text]
     * @param text Toast 内容
     * @param duration Toast 时长
     */
    @SuppressLint("ShowToast")
    fun showToast(text: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
        if (text.isEmpty()) return

        // Cancel the previous
        lastToast?.cancel()

        val toast = Toast.makeText(AppContext.getApplication(), text, duration)

        // Because of the short-circuit, the hook is attempted only when notifications are
        // disabled.
        if (NotificationHelper.areNotificationsEnabled() || hookToastService()) {
            // Show the toast only when notifications are enabled or the service hook succeeded
            toast.show()
        }

        // Kept even when not shown, so the next call still cancels it.
        lastToast = toast
    }

}
