package app.device

import android.app.Application
import android.content.Context
import app.context.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceIdentityTest {
    @Test
    fun idIsMadeOnceAndKeptForThisInstall() {
        AppContext.init(RuntimeEnvironment.getApplication())
        val id = DeviceIdentity.deviceId()
        assertEquals(36, id.length)
        assertEquals(id, DeviceIdentity.deviceId())
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE)
        assertEquals(id, prefs.getString("device_id", null))
    }
}
