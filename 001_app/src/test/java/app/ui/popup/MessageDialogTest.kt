/*
 * Shows a MessageDialog built with a message, a cancel label and a confirm action on an
 * AppCompatActivity. It then inspects the visible text views, the card's width and the effect of
 * clicking confirm. Idling the looper after show and after the click lets the fragment
 * transactions run before the assertions.
 */
package app.ui.popup

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evmedex.finance.PageDriver
import com.evmedex.finance.allViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class MessageDialogTest {

    @Test
    fun showsTitleMessageAndButtonsThenDismissesOnConfirm() {
        PageDriver.startApp()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var confirmed = false
        val dialog = MessageDialog.create("请赋予安装未知来源应用的权限")
            .setCancel("取消")
            .setConfirm("确定") { confirmed = true }
            .build()
        dialog.show(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isShowing)

        // The map is keyed by text, so the expected key set also means no two visible views share
        // a text. The title text is expected even though none was set.
        val shown = dialog.requireView().allViews().filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.associateBy { it.text.toString() }
        assertEquals(setOf("提示", "请赋予安装未知来源应用的权限", "取消", "确定"), shown.keys)
        // the card is 80% of the screen's width
        val card = (dialog.requireView() as ViewGroup).getChildAt(0)
        // A 1080-pixel-wide screen, for example, gives a card width of 864.
        assertEquals((activity.resources.displayMetrics.widthPixels * 0.8).roundToInt(), card.layoutParams.width)

        shown.getValue("确定").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(confirmed)
        assertFalse(dialog.isShowing)
        // Dismissal must also remove the dialog fragment from the manager.
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }
}
