/*
 * Shows a modal dialog with a title, a progress readout and either a small spinning indicator or a
 * horizontal bar, chosen by a numeric state. createContentView wraps a rounded frame around a
 * background image, and buildLayout then adds the views and stores them in nullable fields. The
 * progress and max setters, setTitle and setState each store the new value, then update any view
 * that already exists through null-safe calls, so they can run before the views are built.
 * buildLayout reads those stored values when it creates the views, so earlier settings appear on
 * screen.
 */
package app.ui.popup

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.theme.AppColor
import app.theme.TextSize
import com.gzdmrzdb.app.R
import app.draw.dp
import app.draw.dpf
import app.drawable.LayerBuilder as LayerListBuilder
import app.drawable.ShapeBuilder
import app.drawable.clipDrawable
import app.drawable.configureCornerRadii
import app.drawable.configureGradient
import app.drawable.layerDrawable
import app.drawable.shapeDrawable
import common.layout.RoundLayout
import common.layout.roundLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.horizontalProgressBar
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

/**
 * The constructor is private, so instances come only from Builder.build, which create calls.
 */
class UploadProgressDialog private constructor() : BaseDialog() {

    /**
     * These view fields stay null until createContentView runs; their setters are private, so
     * other code can read the views but not replace them.
     */
    var horizontalProgressBar: ProgressBar? = null
        private set
    var progressBar: ProgressBar? = null
        private set
    private var titleView: TextView? = null
    var progressTextView: TextView? = null
        private set
    var maxTextView: TextView? = null
        private set

    /**进度条状态
     *
     * 0.加载中
     *
     * 1.加载数值进度
     *
     * 2.加载占比进度
     */
    private var state = 0

    /**
     * 设置当前进度
     */
    var progress: Int = 0
        set(progress) {
            // Equal values are skipped. In state 1 the text is the raw number; in any other state
            // it is the percentage to one decimal, e.g. progress 37 with max 200 gives "18.5%". In
            // state 0 the text still changes, but the view is gone.
            if (progress != field) {
                field = progress
                horizontalProgressBar?.progress = progress
                setProgressText(
                        if (state == 1)
                            progress.toString()
                        else "${String.format("%.1f", percent)}%"
                )
            }
        }

    /**
     * 设置进度上限
     */
    var max: Int = 100
        set(max) {
            // Only the bar and the "/max" label are refreshed here. A percentage already shown
            // keeps its old value until progress next changes.
            if (max != field) {
                field = max
                horizontalProgressBar?.max = max
                setMaxText(max)
            }
        }

    var titleText = "上传中.."
        private set

    /**
     * Float division of progress by max, times 100: progress 50 with max 200 gives 25.0. A max of
     * 0 yields NaN or Infinity rather than throwing.
     */
    val percent: Float
        get() {
            return progress * 1.0f / max * 100
        }

    /**
     * Maps false to GONE, not INVISIBLE, so hidden views also give up their space in the row.
     */
    private val Boolean.visibility: Int
        get() = if (this) View.VISIBLE else View.GONE

    override fun createContentView(ctx: Context): View {
        return ctx.frameLayout {
            // The image is added before the column from buildLayout. FrameLayout draws later
            // children on top, so the image acts as the background.
            roundLayout {
                fillColor = Color.parseColor("#40737373")
                radius = 10f.dpf()
                borderWidth = 8f.dpf()
                imageView {
                    setImageResource(R.drawable.bg_dialog_progresss)
                    adjustViewBounds = true
                    layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)
                }.apply {
                    layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent)
                }

                buildLayout(this)
                // Centers the rounded panel vertically in the outer frame, at full width.
                layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun buildLayout(ui: RoundLayout) {
        ui.run {
            verticalLayout {
                horizontalPadding = 27.dp()
                verticalPadding = 40.dp()
                verticalLayout {
                    // horizontal row: title, current value and maximum
                    orientation = LinearLayout.HORIZONTAL
                    // Bottom gravity lines up the larger bold title with the smaller number labels
                    // along their lower edge.
                    gravity = Gravity.BOTTOM
                    titleView = textView {
                        setTextColor(AppColor.primaryText)
                        textSize = TextSize.title
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        typeface = Typeface.create(typeface, Typeface.BOLD)
                        text = titleText
                    }.lparams {
                        width = 0
                        weight = 1f
                    }
                    progressTextView = textView {
                        setTextColor(AppColor.accent)
                        textSize = TextSize.label
                        gravity = Gravity.CENTER_HORIZONTAL
                        text = "$progress"
                        // Initial visibility comes from the stored state, so a state set before
                        // the views exist still takes effect. The number shows in states 1 and 2,
                        // the max only in state 1.
                        visibility = (state != 0).visibility

                    }.lparams(wrapContent)

                    maxTextView = textView {
                        setTextColor(AppColor.primaryText)
                        textSize = TextSize.label
                        gravity = Gravity.CENTER_HORIZONTAL
                        text = "/$max"
                        visibility = (state == 1).visibility
                    }.lparams(wrapContent)
                }.lparams(matchParent, wrapContent)
                horizontalProgressBar = horizontalProgressBar {
                    // The max is copied before the progress because ProgressBar clamps progress to
                    // its current max. With the default max of 100, a progress of 150 would
                    // otherwise be cut to 100.
                    this.max = this@UploadProgressDialog.max
                    progress = this@UploadProgressDialog.progress
                    // ProgressBar looks up the layers tagged background and progress. It sets the
                    // level of the progress layer, and the clip drawable then shows only that
                    // fraction of the gradient.
                    progressDrawable = layerDrawable {
                        setDrawableId(android.R.id.background) {
                            createDrawable {
                                solidColor(
                                        AppColor.progressTrack
                                )
                            }
                        }
                        setDrawableId(android.R.id.progress) {
                            clipDrawable {
                                source(
                                        createDrawable {
                                            configureGradient {
                                                orientation = GradientDrawable.Orientation.LEFT_RIGHT
                                                this.endColor = AppColor.gradientEnd
                                                this.startColor = AppColor.accent
                                            }
                                        }
                                )
                            }
                        }
                    }
                    visibility = (state != 0).visibility
                }.lparams {
                    width = matchParent
                    height = 12.dp()
                    topMargin = 10.dp()
                }

                // The small spinner is tinted with the accent color and is visible only in state
                // 0.
                progressBar = progressBar(theme = android.R.style.Widget_ProgressBar_Small) {
                    indeterminateTintList = ColorStateList.valueOf(AppColor.accent)
                    visibility = (state == 0).visibility
                }
            }.frameLayoutParams(matchParent)
        }
    }

    /**
     * Adds one layer that carries the given id, with the drawable from the provider.
     */
    private fun LayerListBuilder.setDrawableId(id: Int, provider: () -> Drawable) {
        layer {
            layerId(id)
            drawable { provider() }
        }
    }

    /**
     * The 30dp corner radius is applied after init, so the track and the gradient fill both get
     * rounded ends.
     */
    private fun createDrawable(init: ShapeBuilder.() -> Unit): GradientDrawable {
        return shapeDrawable {
            init()
            configureCornerRadii {
                setRadius(30f.dpf())
            }
        }
    }

    /**
     * Sets plain FrameLayout params and returns the receiver, so the call can end a builder chain.
     */
    fun <T : View> T.frameLayoutParams(
            width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
            height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    ): T {
        layoutParams = FrameLayout.LayoutParams(width, height)
        return this
    }

    @SuppressLint("SetTextI18n")
    fun setMaxText(max: Int) {
        this.maxTextView?.text = "/${max}"
    }

    /**
     * The stored title is always updated; the view only if it has been built, and it reads titleText
     * when created.
     */
    fun setTitle(title: String) {
        if (title != titleText) {
            titleText = title
            titleView?.text = title
        }
    }
    /**
     * A repeated state is ignored. State 0 shows only the spinner, 1 shows the bar, number and
     * max, and 2 shows the bar and the percentage. Any other value is stored but changes no view,
     * and it makes the progress setter format a percentage.
     */
    fun setState(state: Int) {
        if (state != this.state) {
            this.state = state
            when (this.state) {
                0 -> {
                    progressBar?.visibility = true.visibility
                    horizontalProgressBar?.visibility = false.visibility
                    progressTextView?.visibility = false.visibility
                    maxTextView?.visibility = false.visibility
                }
                1 -> {
                    horizontalProgressBar?.visibility = true.visibility
                    progressBar?.visibility = false.visibility
                    progressTextView?.visibility = true.visibility
                    maxTextView?.visibility = true.visibility
                }
                2 -> {
                    horizontalProgressBar?.visibility = true.visibility
                    progressBar?.visibility = false.visibility
                    progressTextView?.visibility = true.visibility
                    maxTextView?.visibility = false.visibility
                }
                else -> {}
            }
        }
    }

    /**
     * Text written here is replaced the next time progress changes.
     */
    fun setProgressText(text: String) {
        this.progressTextView?.text = text
    }

    /** Whether the dialog stays up when [updateVisibility] runs; a dialog not kept visible is dismissed there. */
    private var fragmentVisible = true

    /**
     * Only records the flag; the dismiss happens when updateVisibility runs.
     */
    fun setFragmentVisible(visible: Boolean) {
        fragmentVisible = visible
    }

    fun updateVisibility() {
        if (!fragmentVisible) dismiss()
    }

    /**
     * Left empty; the content comes from createContentView.
     */
    override fun onBuildContent(ui: _LinearLayout) {}

    companion object {
        fun create() = Builder().build()
    }

    class Builder {
        /**
         * Passes 0.8f to both setWidthPercent and setHeightPercent on each new instance.
         */
        fun build(): UploadProgressDialog {
            return UploadProgressDialog().apply {
                this.setWidthPercent(0.8f)
                this.setHeightPercent(0.8f)
            }
        }
    }
}
