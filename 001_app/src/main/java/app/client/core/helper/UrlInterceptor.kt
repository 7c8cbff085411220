package app.client.core.helper

import androidx.fragment.app.Fragment
import app.deeplink.Navigator

/**
 * A fragment that takes the URLs intercepted for it; it registers through [FragmentHelper].
 */
interface UrlInterceptor {
    /**
     * [data] is what the interception carries; [navAction] is true for a navigation.
     */
    fun onUrlIntercepted(url: String?, data: Any?, navAction: Boolean): Boolean

    /**
     * The work behind an intercepted URL: [restart] (the interception's data) restarts the app
     * through [onRestart]; otherwise a [navAction] URL is opened as an app route.
     */
    fun handleUrlTask(restart: Boolean, url: String?, fragment: Fragment, navAction: Boolean, onRestart: () -> Unit) {
        // restart wins over navAction, and a navigation with a null url does nothing.
        // requireActivity throws when the fragment is not attached.
        if (restart) onRestart()
        else if (navAction && url != null) Navigator.resolve(url).start(fragment.requireActivity())
    }
}
