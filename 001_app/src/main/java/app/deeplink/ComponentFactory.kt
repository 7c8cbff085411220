/*
 * Builds instances through creators keyed by class predicates, setting a Fragment result's
 * arguments to the bundle; with no match, or when the chosen creator returns null, the public
 * no-argument constructor is used instead.
 */
package app.deeplink

import android.os.Bundle
import androidx.fragment.app.Fragment
import java.util.concurrent.ConcurrentHashMap

object ComponentFactory {
    val creators = ConcurrentHashMap<(Class<*>) -> Boolean, (Class<*>, Bundle) -> Any?>()
    fun createInstance(clazz: Class<*>, bundle: Bundle): Any {
        // Only the first creator whose predicate accepts the class is used
        return creators.entries.asSequence().filter { it.key(clazz) }.map {
            val instance = it.value(clazz, bundle)
            if (instance is Fragment) {
                instance.arguments = bundle
            }
            instance
        }.firstOrNull() ?: clazz.getConstructor().newInstance()
    }
}
