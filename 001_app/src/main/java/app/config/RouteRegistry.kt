/*
 * Registers three route patterns with Navigator, each paired with a screen class.
 */
package app.config

import app.deeplink.DeepLinkPattern
import app.deeplink.Navigator
import com.evmedex.finance.view.WebActivity
import com.evmedex.finance.view.camera.CameraActivity
import com.evmedex.finance.view.web.WebFragment

object RouteRegistry {

    fun registerRoutes() {
        Navigator.register(DeepLinkPattern("scan"), CameraActivity::class)
        // The keys url, title and safeArea match those that WebNavigator and ContainerRouter put
        // into their requests.
        Navigator.register(DeepLinkPattern("web?url=LS&title=-LS&safeArea=-Z"), WebFragment::class)
        Navigator.register(DeepLinkPattern("webContainer?url=LS&title=-LS&safeArea=-Z"), WebActivity::class)
    }
}
