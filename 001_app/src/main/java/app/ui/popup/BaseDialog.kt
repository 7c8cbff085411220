/*
 * Builds a themed dialog's content as one vertical column: a rounded solid background, an optional
 * title bar with a divider, then whatever the subclass adds. createContentView sets the
 * background, then calls buildLayout for the header, then onBuildContent, so subclass views always
 * sit below the header. The header asks the subclass for start and end views and places them in
 * two equally weighted slots on either side of the title. The background reads cornerRadius and
 * elevation only when createBackground runs, so changing them later does not reshape an existing
 * view.
 */
package app.ui.popup

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.client.core.theme.ColorTheme
import app.client.core.theme.TextTheme
import app.draw.dp
import app.drawable.CornerRadiiBuilder as CornerBuilder
import app.drawable.ShapeBuilder
import app.drawable.configureCornerRadii
import app.drawable.gradientDrawable
import app.common.widget.text.TextFactory
import com.fenlenor.android.popup.Dialog
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.space
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

abstract class BaseDialog : Dialog() {

    /**
     * A blank title (empty or whitespace only) adds no title text; if both view arrays are also
     * empty, no header row is added.
     */
    open val title: String = ""

    /**
     * Applied as both the top and bottom corner radius of the background.
     */
    open var cornerRadius = 0f

    open var elevation = 0f

    open val showDivider = true

    /**
     * Receives the same root column after the header has been added, so views added here appear
     * beneath it.
     */
    open fun onBuildContent(root: _LinearLayout) {}

    // Views placed at the start of the title bar.
    open fun createLeftViews(builder: AnkoContext<out Context>): Array<View> = arrayOf()

    // Views placed at the end of the title bar.
    open fun createRightViews(builder: AnkoContext<out Context>): Array<View> = arrayOf()

    override fun createContentView(context: Context): View {
        return context.verticalLayout {
            background = createBackground()
            buildLayout(this)
            onBuildContent(this)
        }
    }

    open fun createBackground(): GradientDrawable = gradientDrawable(GradientBackground())

    /**
     * Fills with the theme's dialog colour, then applies the corner settings; as an inner class it
     * reads the dialog's current values each time it runs.
     */
    private inner class GradientBackground : (ShapeBuilder) -> Unit {
        override fun invoke(builder: ShapeBuilder) {
            builder.solidColor(ColorTheme.dialogBackground())
            builder.configureCornerRadii(ShapeStyle())
        }

        private inner class ShapeStyle : (CornerBuilder) -> Unit {
            override fun invoke(builder: CornerBuilder) {
                builder.setTopRadius(cornerRadius)
                builder.setBottomRadius(cornerRadius)
                // elevation is passed unchanged to both setStartWidth and setEndWidth.
                builder.setStartWidth(elevation)
                builder.setEndWidth(elevation)
            }
        }
    }

    val isShowing: Boolean get() {
        // Also false when no dialog instance exists yet.
        return dialog?.isShowing == true
    }

    // Title bar (start views, title, end views) followed by an optional divider;
    // nothing is added when there is neither a title nor any views.
    fun buildLayout(root: _LinearLayout) {
        val leftViews = createLeftViews(AnkoContext.create(root.context))
        val rightViews = createRightViews(AnkoContext.create(root.context))

        // Returning here also skips the divider, because the divider is only added further down.
        if (leftViews.isEmpty() && rightViews.isEmpty() && title.isBlank()) return

        root.linearLayout {
            gravity = Gravity.CENTER_VERTICAL
            addViews(this, leftViews, true)
            if (title.isNotBlank()) {
                TextFactory.addText(this) {
                    textSize(TextTheme.titleTextSize())
                    textColor(ColorTheme.textColor())
                    text(title)
                }
            }
            addViews(this, rightViews, false)
        }.layoutParams = LinearLayout.LayoutParams(matchParent, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // Puts a 12dp margin on every side of the header row.
            margin = 12.dp()
        }

        if (showDivider) {
            root.view {
                backgroundColor = ColorTheme.dividerColor()
            }.layoutParams = LinearLayout.LayoutParams(matchParent, 1.dp())
        }
    }

    // Adds a weighted slot holding the given views, or an empty weighted space when there are none.
    fun addViews(root: _LinearLayout, views: Array<View>, alignStart: Boolean) {
        if (views.isEmpty()) {
            // Zero size but weight 1, so an empty side still claims the same share of leftover
            // width as a filled side, keeping the title between two equal shares.
            root.space().layoutParams = LinearLayout.LayoutParams(0, 0).apply {
                weight = 1f
            }
        } else {
            root.linearLayout {
                gravity = if (alignStart) {
                    Gravity.START or Gravity.CENTER_VERTICAL
                } else {
                    Gravity.END or Gravity.CENTER_VERTICAL
                }

                for (view in views) {
                    addView(view)
                }
            }.layoutParams = LinearLayout.LayoutParams(0, wrapContent).apply {
                weight = 1f
            }
        }
    }
}
