package app.location

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import app.context.AppContext
import app.location.LocationHelper.LocationResult
import java.time.Duration
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationHelperTest {
    private val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    private fun locate(from: android.content.Context): Deferred<LocationResult> =
        GlobalScope.async(Dispatchers.Unconfined) { LocationHelper.getAMapLocation(from) }

    private fun Deferred<LocationResult>.result(): LocationResult {
        assertTrue("still locating", isCompleted)
        return runBlocking { await() }
    }

    // one method: LocationHelper keeps its location client (and so the first test's LocationManager)
    @Test
    fun theDevicesLocationComesBackOrLocatingFails() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.init(app)
        val main = shadowOf(Looper.getMainLooper())
        shadowOf(app).grantPermissions(*permissions)

        // no fix within the 5 s timeout
        val none = locate(app)
        main.idleFor(Duration.ofSeconds(5))
        assertEquals(LocationResult.Failure, none.result())

        // a location set on the device
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 23.1291
            longitude = 113.2644
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        val found = locate(app)
        main.idle()
        assertEquals(LocationResult.Success(longitude = 113.2644, latitude = 23.1291), found.result())

        // permission refused in the activity's prompt
        shadowOf(app).denyPermissions(*permissions)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val refused = locate(activity)
        main.idle()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        main.idle()
        assertEquals(LocationResult.Failure, refused.result())
    }
}
