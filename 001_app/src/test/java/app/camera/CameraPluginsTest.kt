/*
 * Drives the camera plugins end to end. A PageDriver page calls a plugin over the bridge.
 * runCamera then builds the camera activity from the intent that call started, runs it until it
 * finishes and hands its result back to the page's activity. The test then reads the page's
 * answer. Each test's picture is a PNG named by the camera.frame system property, cleared
 * afterwards.
 */
package app.camera

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.widget.ImageButton
import android.widget.ImageView
import com.evmedex.finance.MediaStoreProvider
import com.evmedex.finance.PageDriver
import com.evmedex.finance.RecordingShadowWebView
import com.evmedex.finance.StubApiServer
import com.evmedex.finance.allViews
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.URL
import com.evmedex.finance.view.CameraActivity as PhotoCamera
import com.evmedex.finance.view.camera.CameraActivity as Scanner

/** The page's cameraPick, qrCodeScan and qrCodeDecode through the bridge, on the stand-in camera. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingShadowWebView::class])
class CameraPluginsTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The app starts when the test instance is made, before setUp; the page is built on first use,
     * after the permission grants.
     */
    private val app = PageDriver.startApp()
    private val page by lazy { PageDriver(mapOf("url" to "https://example.invalid/a")).apply { pageFinished() } }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Calls to the media store authority reach MediaStoreProvider in this test.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    @After
    fun tearDown() {
        System.clearProperty("camera.frame")
    }

    /** The camera screen the page's call opened, started from the request, run until it finishes (then destroyed), its result handed back. */
    private fun <T : Activity> runCamera(type: Class<T>, use: (T) -> Unit) {
        // The intent the page's activity started for a result; reading it takes it off the
        // recorded queue.
        val request = shadowOf(page.activity).nextStartedActivityForResult
        val controller = Robolectric.buildActivity(type, request.intent).setup()
        val camera = controller.get()
        use(camera)
        // Idles in up to 100 rounds until the camera finishes; the assertion fails if it never
        // does.
        repeat(100) { if (!camera.isFinishing) PageDriver.idle(100) }
        assertTrue(camera.isFinishing)
        // The camera goes through pause, stop and destroy before its result is delivered.
        controller.pause().stop().destroy()
        // Delivers the camera's result code and intent to the page's activity, which leads to the
        // plugin's answer.
        shadowOf(page.activity).receiveResult(request.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
    }

    /** Live threads of plain executors (Executors' default names). */
    private fun poolThreads() = Thread.getAllStackTraces().keys.filter { it.isAlive && it.name.startsWith("pool-") }.toSet()

    @Test
    fun cameraPickUploadsThePictureTakenAndAnswersItsUrl() {
        // The stub API server takes the upload whose image URL is fetched below.
        StubApiServer.start()
        // A 240-pixel-wide picture, so the uploaded image's width can be checked.
        System.setProperty("camera.frame", QrImages.png(QrImages.bitmap("card", 240), folder.newFile("card.png")).path)
        page.call("cameraPick", "idCardPerson")
        runCamera(PhotoCamera::class.java) { it.window.decorView.allViews().filterIsInstance<ImageButton>().single().performClick() }

        val (ok, files) = page.answer()
        assertTrue(ok)
        val url = (files as JSONArray).getJSONObject(0).getString("image_path")
        val bytes = URL(url).readBytes()
        assertEquals(240, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
    }

    @Test
    fun aShutterTapBeforeTheCameraIsReadyIsIgnored() {
        System.setProperty("camera.frame", QrImages.png(QrImages.bitmap("card", 240), folder.newFile("card.png")).path)
        page.call("cameraPick", "driving")
        // Only create() has run, so the shutter exists before the camera provider is ready.
        val controller = Robolectric.buildActivity(PhotoCamera::class.java, shadowOf(page.activity).nextStartedActivityForResult.intent).create()
        val shutter = controller.get().window.decorView.allViews().filterIsInstance<ImageButton>().single()
        shutter.performClick() // the camera provider's listener has not run yet
        controller.start().postCreate(null).resume().visible()
        // The early tap neither took a picture nor finished the screen.
        assertFalse(controller.get().isFinishing)
        shutter.performClick()
        repeat(100) { if (!controller.get().isFinishing) PageDriver.idle(100) }
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
    }

    @Test
    fun closingTheCameraRejectsWithAnEmptyList() {
        page.call("cameraPick", "car")
        // The close control is the first clickable ImageView that is not the shutter ImageButton.
        runCamera(PhotoCamera::class.java) { camera ->
            camera.window.decorView.allViews().filterIsInstance<ImageView>().first { it !is ImageButton && it.hasOnClickListeners() }.performClick()
        }
        val (ok, files) = page.answer()
        assertFalse(ok)
        assertEquals(0, (files as JSONArray).length())
    }

    @Test
    fun qrCodeScanAnswersTheTextOfTheCodeTheCameraSees() {
        // The picture's QR code holds this text; the answer must match it exactly.
        val text = "https://example.com/pay?order=42"
        System.setProperty("camera.frame", QrImages.png(QrImages.bitmap(text), folder.newFile("qr.png")).path)
        // Snapshot of pool threads before the scan, so only threads it starts are checked.
        val threads = poolThreads()
        page.call("qrCodeScan", null)
        runCamera(Scanner::class.java) {}
        assertEquals(true to text, page.answer())
        // the scanner's frame analysis and scan line threads end with it
        repeat(20) { if ((poolThreads() - threads).isNotEmpty()) Thread.sleep(100) }
        assertEquals(emptySet<Thread>(), poolThreads() - threads)
    }

    @Test
    fun qrCodeScanWithTheCameraRefusedSaysSo() {
        // Denied, so the call asks for the camera permission instead of opening the scanner.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        page.call("qrCodeScan", null)
        val request = shadowOf(page.activity).lastRequestedPermission
        // Answers the request as the system would, with every permission denied.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        PageDriver.idle()
        assertEquals("获取相机权限失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun qrCodeDecodeAnswersTheTextOfThePictureAtTheUrlOrNoneWithoutACodeAndFailsWithoutAPicture() {
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        for ((path, bitmap) in listOf("q.png" to QrImages.bitmap("hello 你好"), "blank.png" to QrImages.blank())) {
            val png = QrImages.png(bitmap, folder.newFile(path)).readBytes()
            server.createContext("/$path") { ex ->
                ex.sendResponseHeaders(200, png.size.toLong())
                ex.responseBody.use { it.write(png) }
            }
        }
        // A 404 with an HTML body, so the download yields no picture.
        server.createContext("/gone.png") { ex ->
            val html = "<p>not found</p>".toByteArray()
            ex.sendResponseHeaders(404, html.size.toLong())
            ex.responseBody.use { it.write(html) }
        }
        server.start()
        try {
            page.call("qrCodeDecode", "http://localhost:${server.address.port}/q.png")
            assertEquals(true to "hello 你好", page.answer())
            // Distinct callback ids keep each call's answer apart.
            page.call("qrCodeDecode", "http://localhost:${server.address.port}/blank.png", "cb2")
            // A picture with no code answers success with an empty string.
            assertEquals(true to "", page.answer("cb2"))
            page.call("qrCodeDecode", "http://localhost:${server.address.port}/gone.png", "cb3")
            assertEquals(false to "", page.answer("cb3"))
        } finally {
            // Stopped in finally so the port closes even when an assertion fails.
            server.stop(0)
        }
    }
}
