/*
 * Checks that LogSettings.install, with debug on and thread info off, sends Logger output to
 * logcat, where ShadowLog captures each line. The After step returns Logger to its logcat
 * configuration so that later tests see the usual setup.
 */
package app.log

import android.app.Application
import app.context.AppContext
import lib.core.LogSettings
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LogSettingsTest {
    @After
    fun restore() = Logger.configure(Logger.isDebuggable, true, ::logcat)

    @Before
    fun attach() = AppContext.init(RuntimeEnvironment.getApplication())

    @Test
    fun aDebugRunPrintsBoxedRecordsToLogcat() {
        Logger.defaultDepth = 0
        LogSettings.apply {
            isDebug = true
            isIncludeThreadInfo = false
            install()
        }
        Logger.debug("{\"a\":1}")
        val deadline = System.currentTimeMillis() + 5000
        // Lines may arrive after debug returns, so the test polls up to five seconds for all five:
        // top border, the JSON pretty-printed over three lines, and the bottom border.
        while (ShadowLog.getLogsForTag("Logger").size < 5 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val border = "═".repeat(14)
        assertEquals(
            listOf("╔$border╗", "║ {", "║     \"a\": 1", "║ }", "╚$border╝"),
            ShadowLog.getLogsForTag("Logger").map { it.msg },
        )
    }
}
