/*
 * Holds one replaceable interceptor function that NavRequest consults before starting or resolving
 * a route.
 */
package app.deeplink

import android.content.Intent
import android.os.Bundle

object RouteInterceptors {

    /**
     * 拦截器 - 返回true表示拦截，false表示继续
     */
    var interceptor: (String, Class<*>, Intent, Bundle) -> Boolean =
        { _, _, _, _ -> false }

    fun intercept(request: NavRequest): Boolean {
        // Read once into a local, so the call uses a single function even if the property is
        // reassigned meanwhile.
        val interceptor = interceptor
        return interceptor(
            request.bundle.getString("__PATH__", ""),
            request.targetClass,
            request.buildIntent(),
            request.bundle
        )
    }
}
