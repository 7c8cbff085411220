/*
 * Exercises the bridge's device-facing calls through PageDriver: device info, token updates,
 * permission states, file contents and location. FailingPrefsEditor shadows the platform's
 * preferences editor so that one chosen commit fails. This lets a test see what happens when a
 * token write is refused. The app is started when the test class is constructed. The page is built
 * lazily on first use, after any setup earlier in the test.
 */
package app.web.jsbridge

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.app.Application
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Location
import android.location.LocationManager
import android.content.SharedPreferences
import android.os.Build
import app.config.AppConfig
import app.storage.TokenStore
import com.evmedex.finance.PageDriver
import com.evmedex.finance.RecordingShadowWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.File

/** A storage that refuses one write (commit answers false): the next that stores [refused]. */
@Implements(className = "android.app.SharedPreferencesImpl\$EditorImpl", isInAndroidSdk = false)
class FailingPrefsEditor {
    @RealObject
    private lateinit var editor: SharedPreferences.Editor

    @Implementation
    fun commit(): Boolean {
        // mModified holds the values put since the editor was opened. A commit carrying the
        // refused value is the one made to fail.
        val pending = ReflectionHelpers.getField<Map<String, Any?>>(editor, "mModified")
        // Clearing refused makes the failure happen only once, so the next commit behaves
        // normally. A test can assert it is null to show that the write was attempted.
        if (refused != null && pending.containsValue(refused)) return false.also { refused = null }
        // Direct runs the real commit instead of this shadow's commit, which would otherwise call
        // itself.
        return reflector(EditorReflector::class.java, editor).commit()
    }

    @ForType(className = "android.app.SharedPreferencesImpl\$EditorImpl")
    interface EditorReflector {
        @Direct
        fun commit(): Boolean
    }

    companion object {
        /**
         * Kept in the companion so a test can set it before any editor exists; null means no
         * commit fails.
         */
        var refused: String? = null
    }
}

/** The page's device, token, permission, file and location calls through the bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class, FailingPrefsEditor::class])
class DevicePluginsTest {
    private val app: Application = PageDriver.startApp()
    /**
     * Built lazily so that permissions and the token can be set before the page loads.
     */
    private val page by lazy { PageDriver(mapOf("url" to "https://example.invalid/a")).apply { pageFinished() } }

    @Test
    fun deviceInfoAnswersVersionModelAndAStableId() {
        page.call("deviceInfo", null)
        val (ok, info) = page.answer()
        assertTrue(ok)
        info as JSONObject
        assertEquals(1, info.getInt("versionCode")) // the manifest's
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", info.getString("model"))
        page.call("deviceInfo", null, "cb2")
        // A second call under its own callback id must report the same deviceId.
        assertEquals(info.getString("deviceId"), (page.answer("cb2").second as JSONObject).getString("deviceId"))
    }

    @Test
    fun updateTokenStoresTheTokenTheNextPageCarries() {
        page.call("updateToken", "t9")
        PageDriver.idle()
        assertEquals("t9", TokenStore.token.value())
        val next = AppConfig.getBackupUrl().trimEnd('/') + "/b"
        // A page opened afterwards on the backup URL's host gets the new token appended as a query
        // parameter.
        assertEquals("$next?token=t9", PageDriver(mapOf("url" to next)).loadedUrl)
    }

    @Test
    fun aFailingTokenWriteKeepsTheOldToken() {
        TokenStore.token.setValue("old")
        FailingPrefsEditor.refused = "new"
        page.call("updateToken", "new")
        PageDriver.idle()
        assertNull(FailingPrefsEditor.refused)
        // The refused commit leaves the earlier value both in storage and in the token.
        assertEquals("old", TokenStore.token.value())
    }

    @Test
    fun permissionCheckAnswersTheStateOfEachManifestPermission() {
        shadowOf(app).grantPermissions(CAMERA)
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        page.call("permissionCheck", null)
        val (ok, states) = page.answer()
        assertTrue(ok)
        states as JSONObject
        assertTrue(states.getBoolean(CAMERA))
        assertFalse(states.getBoolean(ACCESS_FINE_LOCATION))
    }

    @Test
    fun fileContentAnswersTheBytesInBase64OrRejectsAMissingFileOrOneOutsideTheCache() {
        val file = File(app.cacheDir, "a.bin").apply { writeBytes(byteArrayOf(1, 2, 3, -1)) }
        page.call("fileContent", JSONObject().put("path", file.path))
        // The bytes 1, 2, 3, -1 encode as AQID/w==. A missing file, and a file in filesDir instead
        // of cacheDir, both reject with an empty string.
        assertEquals(true to "AQID/w==", page.answer())
        page.call("fileContent", JSONObject().put("path", file.path + ".gone"), "cb2")
        assertEquals(false to "", page.answer("cb2"))
        val outside = File(app.filesDir, "a.bin").apply { writeBytes(byteArrayOf(1, 2, 3, -1)) }
        page.call("fileContent", JSONObject().put("path", outside.path), "cb3")
        assertEquals(false to "", page.answer("cb3"))
    }

    // one method: LocationHelper keeps its first location client, and so this app's LocationManager
    @Test
    fun getLocationAnswersTheDevicesFixAndFailsWhenRefusedOrCancelled() {
        val permissions = arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        shadowOf(app).grantPermissions(*permissions)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 23.1291
            longitude = 113.2644
            time = System.currentTimeMillis()
        }
        // Feeds the fix into the shadow of the app's LocationManager before the page asks for it.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        page.call("getLocation", null)
        val (ok, where) = page.answer()
        assertTrue(ok)
        assertEquals(23.1291, (where as JSONObject).getDouble("latitude"), 0.0)
        assertEquals(113.2644, where.getDouble("longitude"), 0.0)

        shadowOf(app).denyPermissions(*permissions)
        page.call("getLocation", null, "cb2")
        val request = shadowOf(page.activity).lastRequestedPermission
        // Answers the recorded permission request with a denial for every permission, as the
        // system dialog would.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PERMISSION_DENIED })
        assertEquals(false to "定位失败", page.answer("cb2"))

        // asked again (the rationale shows), the request is interrupted: empty answers, a cancellation
        permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        page.call("getLocation", null, "cb3")
        // An empty result, as when the request is interrupted, must also fail the call.
        page.activity.onRequestPermissionsResult(shadowOf(page.activity).lastRequestedPermission.requestCode, emptyArray(), IntArray(0))
        assertEquals(false to "定位失败", page.answer("cb3"))
    }
}
