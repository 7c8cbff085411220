package app.client.core.helper

import androidx.fragment.app.Fragment

/**
 * Keeps the fragments that take intercepted URLs (register) and the fragments bound to the page
 * (bind), each until its counterpart call.
 */
object FragmentHelper {
    private val interceptors = mutableListOf<UrlInterceptor>()
    private val fragments = mutableListOf<Fragment>()

    fun register(interceptor: UrlInterceptor) {
        // A second register keeps one entry, so a single unregister removes it.
        if (interceptor !in interceptors) interceptors += interceptor
    }

    fun unregister(interceptor: UrlInterceptor) {
        interceptors -= interceptor
    }

    fun bind(fragment: Fragment) {
        // Likewise, a fragment is bound once, so one unbind removes it.
        if (fragment !in fragments) fragments += fragment
    }

    fun unbind(fragment: Fragment) {
        fragments -= fragment
    }
}
