/*
 * Holds app-wide settings in one singleton: base URLs from the app.baseUrl system property, a
 * cached check that the two URLs agree, parsed colors, point-to-pixel text sizes and the status
 * bar height. Colors and Dimens are nested objects, so their values are computed once, when each
 * is first touched. The URL check and the status bar height are lazy and keep the value from their
 * first read. The status bar height needs AppContext to hold the Application by then.
 */
package app.config

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import app.context.AppContext
import app.draw.DimensionUtils
import app.lifecycle.StatusBarUtil

/**
 * 应用级统一配置
 * Kotlin单例对象，支持懒加载和延迟计算
 */
object AppConfig {

    // -Dapp.baseUrl=http://localhost:<port>/ points both at a local server (stubs/server/ApiServer.java)
    private val primaryUrl = System.getProperty("app.baseUrl") ?: "https://api.example"
    /**
     * Reads the same property with the same default as primaryUrl, so both fields are filled from
     * the same source when the object initializes.
     */
    private val backupUrl = System.getProperty("app.baseUrl") ?: "https://api.example"

    /** 对外提供主URL */
    fun getPrimaryUrl(): String = primaryUrl

    /** 对外提供备份URL */
    fun getBackupUrl(): String = backupUrl

    /**
     * Compares the two strings once, on the first isDomainMatch call; later calls return that
     * cached result.
     */
    private val domainMatchLazy = lazy {
        getBackupUrl() == getPrimaryUrl()
    }

    fun isDomainMatch(): Boolean = domainMatchLazy.value

    object Colors {

        val textPrimary = Color.parseColor("#1A1A1A")      //标题深灰
        val backgroundDark = Color.parseColor("#ff101426")      //背景暗灰蓝
        val primaryBlue = Color.parseColor("#2A61FF")     // 主蓝 /浅蓝高亮
        val accentBlue = Color.parseColor("#34a0ee")
        private val black_66 = Color.parseColor("#66000000")
        val textSecondary = Color.parseColor("#737373")   //灰色文字
        val backgroundLight = Color.parseColor("#F2F2F2") //浅灰背景
        val errorRed = Color.parseColor("#FF4C3B")         // 错误红色
        val white = Color.parseColor("#FFFFFF")
        val lightGray = Color.parseColor("#e8ecf2")



    }

    object Dimens {
        /**
         * Converted through DimensionUtils when Dimens is first accessed, not on each getter call,
         * so every getter returns one fixed pixel value.
         */
        private val textSizeLarge =
            DimensionUtils.ptToPxFloat(16F) // 正文 / 主要文字大
        private val textSizeXLarge =
           DimensionUtils.ptToPxFloat(18F)  // 特别大的标题
        private val textSizeSmall = DimensionUtils.ptToPxFloat(12f) // 辅助文字小
        private val textSizeMedium =
            DimensionUtils.ptToPxFloat(14F) // 次级文字小
        private val textSizeMicro =
            DimensionUtils.ptToPxFloat(10F) // 注释文字微小

        fun getTextSizeLarge(): Float {
            return textSizeLarge
        }

        fun getTextSizeXLarge(): Float {
            return textSizeXLarge
        }

        fun getTextSizeSmall(): Float {
            return textSizeSmall
        }

        fun getTextSizeMedium(): Float {
            return textSizeMedium
        }

    }

    /** 状态栏高度 */
    val statusBarHeightLazy = lazy {
        // On API 30 and above the top inset of status bars plus display cutout is read while
        // ignoring visibility, so a hidden bar still yields its height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val wm = AppContext.getApplication()
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager

            val insets = wm.currentWindowMetrics.windowInsets
            insets.getInsetsIgnoringVisibility(
                WindowInsets.Type.statusBars() or
                        WindowInsets.Type.displayCutout()
            ).top
        } else {
            StatusBarUtil.getStatusBarHeight()
        }
    }
}
