/*
 * Keeps a registry of deep-link patterns mapped to target classes and turns a path or a class into
 * a NavRequest; an unmatched path still gets a request, targeting Unit with a fresh empty Intent.
 */
package app.deeplink

import android.content.Intent
import android.os.Bundle
import app.context.AppContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

object Navigator {

    /**
     * A new Intent for each unmatched resolve, so buildIntent on one such request leaves the
     * others' extras alone.
     */
    private val EMPTY_INTENT get() = Intent()

    /**
     * The bundle stays empty, so an interceptor sees an empty path for such a request.
     */
    fun fromIntent(intent: Intent): NavRequest =
        NavRequest(
            Unit::class.java,
            intent,
            Bundle()
        )

    private val routes = ConcurrentHashMap<DeepLinkPattern, Class<*>>()

    fun register(
        pattern: DeepLinkPattern,
        clazz: KClass<*>
    ): Navigator = apply {
        routes[pattern] = clazz.java
    }

    fun resolve(
        path: String
    ): NavRequest {
        // ConcurrentHashMap has no defined iteration order, so when patterns overlap, which one
        // wins is not fixed.
        val match = routes.keys.find { it.matches(path) }
        val bundleArgs = Bundle()
        return if (match != null) {
            match.extractArguments(path, bundleArgs)
            // Records the matched pattern's path, which RouteInterceptors reads and passes to the
            // interceptor.
            bundleArgs.putString("__PATH__", match.path)
            val targetClass = routes[match]!!
            NavRequest(
                targetClass,
                Intent(AppContext.context, targetClass),
                bundleArgs
            )
        } else {
            NavRequest(Unit::class.java, EMPTY_INTENT, bundleArgs)
        }
    }

    fun forClass(kClass: KClass<out Any>) = NavRequest(
        kClass.java,
        Intent(AppContext.context, kClass.java),
        Bundle()
    )

}
