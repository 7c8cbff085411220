/*
 * Checks that setting TokenStore.token writes through to UserSession.accessToken. It also checks
 * that a write which cannot reach shared preferences throws IOException instead of failing
 * quietly.
 */
package app.storage

import android.app.Application
import app.common.support.UserSession
import java.io.IOException
import app.context.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TokenStoreTest {
    @Test
    fun storedTokenIsTheSessionTokenAndAFailedWriteThrows() {
        AppContext.init(RuntimeEnvironment.getApplication())
        TokenStore.token.setValue("t1")
        assertEquals("t1", UserSession.accessToken)

        // storage broken: the prefs folder is a plain file, so the file cannot be written
        val folder = RuntimeEnvironment.getApplication().getSharedPreferencesPath("prefs").parentFile!!
        folder.deleteRecursively()
        // Replacing the preferences directory with an empty file makes any preferences file under
        // it impossible to create.
        folder.writeText("")
        assertThrows(IOException::class.java) { TokenStore.token.setValue("t2") }
    }
}
