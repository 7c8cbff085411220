/*
 * Decides whether the device shows a navigation bar and how tall it is, using the application's
 * settings, display and framework resources. getNavigationBarHeight depends on hasNavigationBar,
 * so a device judged to have no bar reports 0 without any resource lookup.
 */
package app.lifecycle

import android.content.Context
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import app.context.AppContext
import app.system.RomVersion

object NavigationBarUtil {
    init {
        View.generateViewId()
    }

    fun hasNavigationBar(): Boolean {

        // On MIUI, a nonzero force_fsg_nav_bar setting counts as no navigation bar, and the
        // display comparison below is skipped.
        if (RomVersion.isMiui() && Settings.Global.getInt(AppContext.application.contentResolver, "force_fsg_nav_bar", 0) != 0) {
            return false
        }
        // The same short-circuit applies on EMUI when navigationbar_is_min is nonzero.
        if (RomVersion.isEmui() && Settings.Global.getInt(AppContext.application.contentResolver, "navigationbar_is_min", 0) != 0) {
            return false
        }

        val win = AppContext.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val smetrics = DisplayMetrics()
        val display = win.defaultDisplay
        display.getRealMetrics(smetrics)//屏幕真实高度
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)//去除虚拟按键的高度以及状态栏的高度

        // A bar is assumed when the real display exceeds the app area in either dimension; for
        // example, a real height of 2400 against a usable 2270 gives true.
        return smetrics.widthPixels > metrics.widthPixels || smetrics.heightPixels > metrics.heightPixels
    }

    fun getNavigationBarHeight(): Int {
        if (!hasNavigationBar()) {
            return 0
        }
        var result = 0
        val resources = AppContext.application.resources
        // Picks the portrait or landscape dimen from the framework package. getIdentifier returns
        // 0 for an unknown name, which leaves the result at 0.
        val id: Int = resources
            .getIdentifier(
                if (resources.configuration.orientation == ORIENTATION_PORTRAIT)
                    "navigation_bar_height"
                else
                    "navigation_bar_height_landscape",
                "dimen",
                "android"
            )
        if (id > 0) {
            result = resources.getDimensionPixelSize(id)
        }
        return result
    }

}
