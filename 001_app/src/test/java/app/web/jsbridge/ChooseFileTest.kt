/*
 * Drives the page's chooseFile call end to end. PageDriver loads a page, the call opens the system
 * document picker, the test answers the picker as a user would, and the bridge's script back to
 * the page is read. PickedDocuments serves the chosen bytes through a content provider registered
 * as test.documents, and StubApiServer takes the upload. A resolved answer can therefore be
 * checked by downloading its image_path.
 */
package app.web.jsbridge

import android.app.Activity
import android.content.Intent
import com.evmedex.finance.PageDriver
import com.evmedex.finance.PickedDocuments
import com.evmedex.finance.RecordingShadowWebView
import com.evmedex.finance.StubApiServer
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.URL
import kotlin.random.Random

/** The page's chooseFile through the bridge: system picker, upload to the stand-in server, answer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class ChooseFileTest {
    private lateinit var page: PageDriver

    @Before
    fun start() {
        StubApiServer.start()
        Robolectric.setupContentProvider(PickedDocuments::class.java, "test.documents")
        page = PageDriver(mapOf("url" to "https://example.invalid/upload"))
        page.pageFinished()
    }

    /** The page calls chooseFile, the system picker opens and is answered; returns the picker's intent. */
    private fun choose(type: String, resultCode: Int, data: Intent?): Intent {
        page.call("chooseFile", org.json.JSONObject().put("type", type).put("count", 1))
        // The picker is started for a result. receiveResult hands the given code and data back to
        // the activity as if the picker had finished.
        val request = shadowOf(page.activity).nextStartedActivityForResult!!
        shadowOf(page.activity).receiveResult(request.intent, resultCode, data)
        return request.intent
    }

    @Test
    fun thePickedFileIsUploadedAndThePageGetsTheUrlServingIt() {
        val bytes = Random.nextBytes(50_000)
        val picker = choose("application/pdf", Activity.RESULT_OK, Intent().setData(PickedDocuments.add("report.pdf", "application/pdf", bytes)))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals("application/pdf", picker.type)
        val script = page.answerScript()
        assertTrue(script, script.startsWith("window.jsResolve"))
        // The answer script passes the callback id and then a JSON array; the text between them is
        // parsed as the file list.
        val files = JSONArray(script.substringAfter("\"cb1\", ").substringBeforeLast(");"))
        assertEquals(1, files.length())
        assertArrayEquals(bytes, URL(files.getJSONObject(0).getString("image_path")).readBytes())
    }

    @Test
    fun nothingPickedRejectsWithAnEmptyList() {
        choose("all", Activity.RESULT_CANCELED, null)
        // A cancelled picker rejects with an empty array instead of leaving the page waiting.
        assertEquals("window.jsReject && window.jsReject(\"cb1\", []);", page.answerScript())
    }

    @Test
    fun anUnreadableFileRejectsAndSaysSo() {
        // A document added with null bytes cannot be read, so the call should reject and show a
        // toast.
        choose("all", Activity.RESULT_OK, Intent().setData(PickedDocuments.add("gone.pdf", "application/pdf", null)))
        assertTrue(page.answerScript().startsWith("window.jsReject"))
        assertTrue(ShadowToast.getTextOfLatestToast(), "文件内容失败" in ShadowToast.getTextOfLatestToast())
    }
}
