/*
 * Shows a small centred spinner above a fixed loading text on a rounded panel, as a blocking wait
 * indicator. create() makes the dialog impossible to dismiss with the back key or an outside
 * touch, dims the screen behind it to half strength, and centres it. Building it with the plain
 * constructor skips all of those settings. The background, corner and text styles are stateless
 * shared instances. Each one reads the theme's colours and sizes when invoked, so content built
 * later picks up whatever theme is in effect at that time.
 */
package app.ui.popup

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.client.core.theme.ColorTheme
import app.client.core.theme.TextTheme
import app.draw.dp
import app.draw.dpf
import app.drawable.CornerRadiiBuilder as CornerBuilder
import app.drawable.ShapeBuilder
import app.drawable.configureCornerRadii
import app.drawable.gradientDrawable
import app.common.widget.text.TextConfig
import app.common.widget.text.TextFactory
import com.fenlenor.android.popup.Dialog
import org.jetbrains.anko.themedProgressBar
import org.jetbrains.anko.verticalLayout

class ProgressDialog : Dialog() {

    companion object {
        fun create(): ProgressDialog {
            val dialog = ProgressDialog()
            dialog.setDialogCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setDimAmount(0.5f)
            dialog.setGravity(Gravity.CENTER)
            return dialog
        }
    }

    override fun createContentView(context: Context): View {
        return context.verticalLayout {
            background = gradientDrawable(ProgressBackground.instance)
            val padding = 15.dp()
            setPadding(padding, padding, padding, padding)
            gravity = Gravity.CENTER
            // Tints the indeterminate drawable with the theme's progress colour.
            themedProgressBar(android.R.style.Widget_ProgressBar_Small) {
                setIndeterminateTintList(ColorStateList.valueOf(ColorTheme.progressColor()))
            }
            TextFactory.addText(this, LoadingTextStyle.instance).layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Leaves a 10dp gap between the spinner and the text.
                    topMargin = 10.dp()
                }
        }
    }

    private class ProgressBackground : (ShapeBuilder) -> Unit {
        companion object {
            val instance = ProgressBackground()
        }

        override fun invoke(builder: ShapeBuilder) {
            builder.solidColor(ColorTheme.dialogBackground())
            builder.configureCornerRadii(CornerStyle.instance)
        }

        private class CornerStyle : (CornerBuilder) -> Unit {
            companion object {
                val instance = CornerStyle()
            }

            override fun invoke(builder: CornerBuilder) {
                // Uses one 5dp radius for all four corners, converted to pixels as a float.
                builder.setRadius(5f.dpf())
            }
        }
    }

    private class LoadingTextStyle : (TextConfig) -> Unit {
        companion object{
            val instance = LoadingTextStyle()
        }

        override fun invoke(config: TextConfig) {
            config.textColor(ColorTheme.textColor())
            config.textSize(TextTheme.loadingTextSize())
            config.text("请稍候...")
        }
    }
}
