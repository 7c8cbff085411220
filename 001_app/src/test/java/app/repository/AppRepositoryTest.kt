/*
 * Runs AppRepository's upload and app-info calls against StubApiServer, which is started before
 * each test. Uploads are checked end to end by fetching the returned URL and comparing bytes. A
 * refused upload must surface as an IOException that carries the server's message. The release
 * test publishes a version first, then expects fetchAppInfo to return exactly those fields and an
 * APK URL serving the same bytes.
 */
package app.repository

import android.app.Application
import com.evmedex.finance.StubApiServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException
import java.net.URL
import kotlin.random.Random

/** AppRepository against the stand-in API server (a plain Application: nothing here needs App's start-up). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppRepositoryTest {

    @Before
    fun startServer() {
        StubApiServer.start()
    }

    @Test
    fun uploadedBytesAreServedBackAtTheAnsweredUrl() = runBlocking {
        val bytes = Random.nextBytes(20_000)
        // The key contains a space, so the returned URL must be usable exactly as given.
        val url = AppRepository.uploadFile("Upload/20240101/photo 1.jpg", bytes, "image/jpeg")
        assertArrayEquals(bytes, URL(url).readBytes())
    }

    @Test
    fun aRefusedUploadFailsWithTheServersReason() {
        val error = runCatching {
            // The key climbs to a parent directory and is refused; runCatching turns the thrown
            // exception into a value to inspect.
            runBlocking { AppRepository.uploadFile("../outside.jpg", byteArrayOf(1, 2, 3), "image/jpeg") }
        }.exceptionOrNull()
        assertTrue(error is IOException)
        assertTrue(error!!.message!!, "object key" in error.message!!)
    }

    @Test
    fun appInfoIsTheReleasePublishedOnTheServer() = runBlocking {
        val apk = Random.nextBytes(4096)
        StubApiServer.publish("2.1.0", 210, "修复已知问题", apk)
        val response = AppRepository.fetchAppInfo()
        assertTrue(response.isSuccess)
        val info = response.data!!
        assertEquals("2.1.0", info.version)
        assertEquals(210, info.codeInt)
        assertEquals("修复已知问题", info.content)
        assertArrayEquals(apk, URL(info.versionUrl).readBytes())
    }
}
