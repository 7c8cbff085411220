/*
 * Builds a two-button message dialog on top of BaseDialog with the Anko layout DSL. Builder
 * collects the message, the button labels and their callbacks, and build asks for match-parent
 * size in both directions. createContentView wraps the base content in a full-screen translucent
 * black frame and centres it at 80% of the screen width. onBuildContent fills the container with
 * the message, a flexible spacer and a row of two equally weighted buttons. Each button dismisses
 * the dialog before it runs its action, and a button with a blank label is hidden.
 */
package app.ui.popup

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import app.config.AppConfig
import app.context.ScreenMetrics
import app.drawable.CornerRadiiBuilder
import app.drawable.ShapeBuilder
import app.drawable.configureCornerRadii
import app.drawable.gradientDrawable
import app.draw.DimensionUtils
import ui.view.DrawableTextView
import app.ui.view.centeredTextView
import app.ui.view.drawableTextView
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.space
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import kotlin.math.roundToInt

/**
 * The constructor is private, so dialogs are made only through Builder.
 */
class MessageDialog private constructor(
    private val titleText: String,
    private val message: String,
    private val cancelText: String,
    private val onCancel: () -> Unit,
    private val confirmText: String,
    private val onConfirm: () -> Unit
) : BaseDialog() {
    /**
     * Builder has no title setter, so this is always its default.
     */
    override val title: String get() = titleText

    /**
     * A white fill with corners of 6 dp.
     */
    override fun createBackground(): GradientDrawable {
        return gradientDrawable(configure = DialogBackgroundConfigurer)
    }

    override fun onBuildContent(container: _LinearLayout) {
        with(container) {
            verticalLayout {
                horizontalPadding = DimensionUtils.dpToPxInt(10)
                verticalPadding = DimensionUtils.dpToPxInt(5)
                setGravity(Gravity.CENTER_HORIZONTAL)

                centeredTextView {
                    setTextColor(AppConfig.Colors.textSecondary)
                    setTextSize(AppConfig.Dimens.getTextSizeMedium())
                    setGravity(Gravity.CENTER_HORIZONTAL)
                    setText(this@MessageDialog.message)
                }.lparams(width = wrapContent)
                // The zero-size weighted spacer takes any height the vertical layout has left
                // over, which pushes the button row to the bottom.
                space().lparams(width = 0, height = 0) {
                    weight = 1f
                }
                // Puts cancel on the left and confirm on the right, with a 5 dp gap between them.
                // If one label is blank, that button is gone and the other takes the remaining
                // width.
                linearLayout {
                    addButton(cancelText, AppConfig.Colors.textPrimary, AppConfig.Colors.backgroundLight, onCancel)
                    space().lparams(width = DimensionUtils.dpToPxInt(5), height = 0)
                    addButton(confirmText, AppConfig.Colors.white, AppConfig.Colors.errorRed, onConfirm)
                }.lparams(width = matchParent) {
                    topMargin = DimensionUtils.dpToPxInt(20)
                }
            }.lparams(width = matchParent)
        }
    }

    /**
     * Zero width with weight 1 splits the row evenly between visible buttons, each 44 dp tall.
     */
    private fun _LinearLayout.addButton(
        text: String,
        textColor: Int,
        bgColor: Int,
        onClick: () -> Unit
    ) {
        val btn = drawableTextView(configure = ButtonConfigurer(textColor, text, bgColor, this@MessageDialog, onClick))
        btn.lparams(width = 0, height = DimensionUtils.dpToPxInt(44)) {
            weight = 1f
        }
    }

    override fun createContentView(
        context: Context
    ): View {
        return context.frameLayout {
            backgroundColor = Color.parseColor("#80000000")

            // The base dialog view is placed inside the dimmed frame rather than shown directly.
            val dialogView = super.createContentView(context)

            // The width is 80% of the screen width. For example, 1080 gives 864 px.
            dialogView.lparams(
                width = (ScreenMetrics.instance.getScreenWidth() * 0.8).roundToInt(),
                height = wrapContent
            ) {
                gravity = Gravity.CENTER
            }

            addView(dialogView)
        }
    }

    /**
     * Both labels default to empty, so a button stays hidden unless its setter gives it a
     * non-blank label.
     */
    class Builder {
        private var title = "提示"
        private var message = ""
        private var cancelText = ""
        private var onCancel: () -> Unit = NoOpCancelAction
        private var confirmText = ""
        private var onConfirm: () -> Unit = NoOpConfirmAction

        public fun setMessage(msg: String): Builder {
            this.message = msg
            return this
        }

        /**
         * Without a callback, the cancel button only dismisses the dialog.
         */
        public fun setCancel(cancel: String, onCancel: () -> Unit = NoOpAction): Builder {
            this.cancelText = cancel
            this.onCancel = onCancel
            return this
        }

        public fun setConfirm(confirm: String, onConfirm: () -> Unit): Builder {
            this.confirmText = confirm
            this.onConfirm = onConfirm
            return this
        }

        /**
         * Applies the match-parent width and height requests to the new dialog before returning
         * it.
         */
        public fun build(): MessageDialog =
            MessageDialog(title, message, cancelText, onCancel, confirmText, onConfirm).apply {
                setWidthMatchParent()
                setHeightMatchParent()
            }

        internal object NoOpAction : () -> Unit {
            override fun invoke() {
            }
        }

        internal object NoOpConfirmAction : () -> Unit {
            override fun invoke() {
            }
        }

        internal object NoOpCancelAction : () -> Unit {
            override fun invoke() {
            }
        }

    }

    companion object {

        private val DialogCornerRadius: CornerRadiiBuilder.() -> Unit = {
            setRadius(DimensionUtils.dpToPxFloat(6f))
        }

        private val DialogBackgroundConfigurer: ShapeBuilder.() -> Unit = {
            solidColor(AppConfig.Colors.white)
            configureCornerRadii(DialogCornerRadius)
        }

        /**
         * Entry point that starts a Builder with the message already set.
         */
        fun create(message: String): Builder {
            return Builder().setMessage(message)
        }

        private object ButtonCornerRadius : (CornerRadiiBuilder) -> Unit {

            override fun invoke(radii: CornerRadiiBuilder) {
                radii.setRadius(DimensionUtils.dpToPxFloat(6f))
            }
        }

        private class ButtonBackgroundConfigurer(private val bgColor: Int) :
            (ShapeBuilder) -> Unit {

            override fun invoke(shape: ShapeBuilder) {
                shape.solidColor(this.bgColor)
                shape.configureCornerRadii(ButtonCornerRadius)
            }
        }

        /**
         * Sets up one button: centred bold text, a rounded background in the given colour, and a
         * visibility that depends on whether the label is blank.
         */
        private class ButtonConfigurer(private val textColor: Int, private val text: String, private val bgColor: Int, private val dialog: MessageDialog, private val action: () -> Unit) : (DrawableTextView) -> Unit {

            override fun invoke(view: DrawableTextView) {
                view.setTextGravity(Gravity.CENTER)
                view.setTextColor(this.textColor)
                view.setTextSizeSp(AppConfig.Dimens.getTextSizeMedium())
                view.setTextTypeface(Typeface.DEFAULT_BOLD)
                view.setText(this.text)
                view.visibility =
                    if (this.text.isNotBlank())
                        View.VISIBLE
                    else
                        View.GONE
                view.background =
                    gradientDrawable(configure = ButtonBackgroundConfigurer(this.bgColor))
                // Either button first dismisses the dialog, then runs its own action.
                view.setOnClickListener {
                    this.dialog.dismiss()
                    this.action()
                }
            }
        }
    }
}
