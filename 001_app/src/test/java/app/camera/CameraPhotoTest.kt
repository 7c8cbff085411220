package app.camera

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.provider.MediaStore
import android.widget.ImageButton
import android.widget.ImageView
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.context.AppContext
import app.helper.FileItem
import com.evmedex.finance.MediaStoreProvider
import com.evmedex.finance.view.CameraActivity
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** cameraPick's camera: CameraActivity.startForResult opens it, and its picture comes back as a file item. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class CameraPhotoTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var caller: FragmentActivity
    private var items: List<FileItem>? = null
    private lateinit var request: Intent

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        System.setProperty("camera.frame", QrImages.png(QrImages.bitmap("card", 240), folder.newFile("card.png")).path)
        caller = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        caller.lifecycleScope.launch { items = CameraActivity.startForResult(caller, "idCardPerson") }
        idle()
    }

    @After
    fun tearDown() {
        System.clearProperty("camera.frame")
    }

    @Test
    fun theShutterTakesThePictureIntoMediaStoreAndReturnsIt() {
        val camera = openCamera()
        camera.views<ImageButton>().single().performClick()
        repeat(50) { if (!camera.isFinishing) idle(100) }
        returnToCaller(camera)

        val item = items!!.single()
        assertEquals("image/jpeg", item.mimeType)
        assertTrue(item.name!!.endsWith(".png"))
        val picture = caller.contentResolver.openInputStream(item.uri!!)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(240, picture.width)
        assertEquals(item.size, caller.contentResolver.openInputStream(item.uri!!)!!.use { it.readBytes().size.toLong() })
    }

    @Test
    fun closingTheCameraReturnsNoPicture() {
        val camera = openCamera()
        camera.views<ImageView>().first { it !is ImageButton && it.hasOnClickListeners() }.performClick()
        idle()
        returnToCaller(camera)

        assertEquals(emptyList<FileItem>(), items)
    }

    private fun openCamera(): CameraActivity {
        request = shadowOf(caller).nextStartedActivityForResult.intent
        assertEquals("idCardPerson", request.getStringExtra("type"))
        return Robolectric.buildActivity(CameraActivity::class.java, request).setup().get().also { idle() }
    }

    private fun returnToCaller(camera: CameraActivity) {
        assertTrue(camera.isFinishing)
        shadowOf(caller).receiveResult(request, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        repeat(50) { if (items == null) idle(100) }
    }

    private fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        if (millis > 0) Thread.sleep(millis / 2)
    }

    private inline fun <reified T : View> android.app.Activity.views(): List<T> =
        generateSequence(listOf<View>(window.decorView)) { level ->
            level.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<T>().toList()
}
