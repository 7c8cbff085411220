/*
 * Drives UploadProgressDialog and the loading ProgressDialog through an AppCompatActivity's
 * fragment manager. The main looper is idled after every show or hide so that fragment
 * transactions finish before views are read. The upload test walks two states: the counted state,
 * with progress out of max, and the percentage state. It then checks that updateVisibility takes
 * the dialog down.
 */
package app.ui.popup

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.context.AppContext
import com.evmedex.finance.helper.LoadingHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProgressDialogsTest {

    private lateinit var activity: AppCompatActivity

    @Before
    fun setUp() {
        AppContext.init(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** As WebFragment drives it: shown hidden-on-update, counted, then as a percentage, then put away. */
    @Test
    fun uploadProgressDialogShowsAndUpdatesItsProgress() {
        val dialog = UploadProgressDialog.create().apply {
            setFragmentVisible(false)
            isCancelable = false
        }
        // State 1 is counted progress: the horizontal bar and a "/max" label show, and the spinner
        // is gone.
        dialog.max = 4
        dialog.setState(1)
        dialog.show(activity.supportFragmentManager)
        idle()
        assertTrue(dialog.isShowing)
        assertEquals(View.VISIBLE, dialog.horizontalProgressBar!!.visibility)
        assertEquals(View.GONE, dialog.progressBar!!.visibility)
        assertEquals("/4", dialog.maxTextView!!.text.toString())

        dialog.progress = 1
        assertEquals(1, dialog.horizontalProgressBar!!.progress)
        assertEquals("1", dialog.progressTextView!!.text.toString())

        dialog.setState(2)
        dialog.progress = 3
        assertEquals(View.GONE, dialog.maxTextView!!.visibility)
        // In state 2 the max label hides and progress shows as a percentage with one decimal. For
        // example, 3 of 4 gives 75.0%, formatted in the default locale.
        assertEquals(String.format("%.1f", 75f) + "%", dialog.progressTextView!!.text.toString())

        // Because setFragmentVisible(false) was set before show, updateVisibility is expected to
        // dismiss the dialog.
        dialog.updateVisibility()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun loadingDialogIgnoresBackAndGoesWhenHidden() {
        val helper = LoadingHelper()
        helper.showLoadingDialog(activity.supportFragmentManager)
        idle()
        val shown = activity.supportFragmentManager.fragments.single() as ProgressDialog
        assertTrue(shown.dialog!!.isShowing)
        // A full back press, down then up, must leave the loading dialog showing.
        shown.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        shown.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertTrue(shown.dialog!!.isShowing)

        helper.hide()
        idle()
        assertFalse(shown.dialog?.isShowing == true)
        // Hiding must remove the fragment as well as close the dialog window.
        assertNull(activity.supportFragmentManager.fragments.firstOrNull())
    }
}
