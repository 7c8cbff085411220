/*
 * Shows a full-screen, non-cancellable upgrade dialog with a title, scrollable release notes, an
 * upgrade button and a download progress area, all built with Anko. The dialog is driven by an MVI
 * view model. Its state stream goes through memoize wrappers into the views. Its effect stream
 * dismisses the dialog, reports results or starts installing the APK. Clicks on the close and
 * upgrade buttons go through the delegated StateCollector, which onViewCreated links to the view
 * model after createContentView has assigned the lateinit views. Install outcomes reach the caller
 * through the callback registered with setOnResult.
 */
package app.upgrade.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.createViewModelLazy

import app.helper.InstallResultType
import app.theme.AppColors
import app.theme.AppTextSizes
import app.ui.popup.MessageDialog
import app.ui.view.centeredTextView

import com.fenlenor.android.popup.Dialog
import com.gzdmrzdb.app.R

import app.context.ApkInstaller
import app.context.BuildFlags
import app.context.ScreenMetrics
import app.draw.dp
import app.drawable.clipDrawable
import app.drawable.colorDrawable
import app.drawable.layerDrawable
import app.drawable.shapeDrawable
import app.mvi.StateHost
import app.mvi.UiEvent
import app.mvi.memoize
import app.mvi.event.EventDispatcherImpl
import app.mvi.event.StateCollector
import app.mvi.event.clickEvents
import app.mvi.memoize3
import core.widget.Label
import core.widget.label

import kotlin.math.roundToInt

import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.horizontalProgressBar
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class UpgradeDialog(state: UpgradeState)
: Dialog(), StateHost<UpgradeState, UiEvent, AppUpgradeViewModel>,
    StateCollector<UpgradeEvent> by EventDispatcherImpl<UpgradeEvent>() {

    /**
     * Back presses and outside touches are disabled, so the dialog closes only through the close
     * event or the explicit dismiss calls in the install and effect paths.
     */
    init {
        setWidthMatchParent()
        setHeightMatchParent()
        setDialogCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    /**
     * The initial state reaches the view model through the factory provider, and the view model
     * store is scoped to this dialog through the fragment provider.
     */
    override val viewModel: AppUpgradeViewModel by createViewModelLazy(AppUpgradeViewModel::class, ViewModelStoreProvider(FragmentProvider(this)), ViewModelFactoryProvider(state))

    private val closeVisibilityBinder: (Boolean) -> Unit = memoize { visible: Boolean ->
        btnClose.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * While a download runs, the download area replaces the upgrade button, and the two are
     * swapped back when it stops.
     */
    private val downloadProgressBinder: (Boolean, Int, Int) -> Unit = memoize3 { downloading: Boolean, downloaded: Int, total: Int ->
        btnUpgrade.visibility = if (downloading) View.GONE else View.VISIBLE
        llDownload.visibility = if (downloading) View.VISIBLE else View.GONE

        // The total > 0 check prevents division by zero. When total is 0, the bar and label keep
        // their previous values. For example, downloaded 512 and total 2048 gives 512 * 100F /
        // 2048 = 25.0, which rounds to 25%. Multiplying in Float avoids Int overflow on large byte
        // counts.
        if (downloading && total > 0) {
            val progress = (downloaded * 100F / total).roundToInt()
            pbDownload.progress = progress
            labDownload.labelText = "已下载:${progress}%"
        }
    }

    private val titleBinder: (String) -> Unit = memoize { title: String -> labTitle.labelText = title }
    private val upgradeInfoBinder: (String) -> Unit = memoize { info: String -> txtUpgradeInfo.text = info }

    /**
     * These views are assigned by the builder extensions called from createContentView.
     * renderState therefore depends on the content view existing before the state observer in
     * onViewCreated fires.
     */
    private lateinit var btnClose: View
    private lateinit var llDownload: LinearLayout
    private lateinit var pbDownload: ProgressBar
    private lateinit var labTitle: Label
    private lateinit var btnUpgrade: View
    private lateinit var labDownload: Label
    private lateinit var txtUpgradeInfo: TextView

    /**
     * When no callback is set, every result report is silently dropped.
     */
    private var onResult: ((InstallResultType, String) -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // State drives the views and events drive dismissal and installing; attachTo connects
        // the click flows from the close and upgrade buttons to the view model.
        viewModel.getStates().observe(this) { renderState(it) }
        viewModel.getEffects().observe(this) { handleEffect(it) }
        StateCollector.EventDispatcherUtils.attachTo(this, viewModel)
    }

    /**
     * The method uses the given activity, or else the dialog's own activity, and returns without
     * doing anything if neither exists. SUCCESS is reported as soon as installation is launched,
     * not when it completes.
     */
    internal fun startInstall(accessPath: String, activity: FragmentActivity? = null) {
        val activity = activity ?: this.activity ?: return

        // The dialog is dismissed before either branch runs, so the permission prompt below
        // appears on its own.
        dismiss()

        if (ApkInstaller.canInstallPackages()) {
            ApkInstaller.install(activity, accessPath)
            onResult?.invoke(InstallResultType.SUCCESS, "开始安装")
        }
        else {
            MessageDialog.Builder().apply {
                setMessage("请赋予安装未知来源应用的权限，以完成程序升级！")
                setConfirm("确定", InstallConfirmListener(activity, this@UpgradeDialog, accessPath))
                // The cancel button is offered only when the current state is cancelable. A forced
                // upgrade shows just the confirm button.
                if (viewModel.getStates().value?.cancelable == true)
                    setCancel("取消") { onResult?.invoke(InstallResultType.CANCEL, "用户取消安装，程序升级失败！") }
            }.build().show(activity.supportFragmentManager)
        }
    }

    fun setOnResult(result: (InstallResultType, String) -> Unit) {
        onResult = result
    }

    /**
     * After reporting ERROR, a cancelable upgrade simply closes. A non-cancelable one leaves the
     * dialog up and calls BuildFlags.stopOwnServices instead.
     */
    internal fun onInstallFailed() {
        onResult?.invoke(InstallResultType.ERROR,"未赋予安装未知来源应用的权限，程序升级失败！")

        if (viewModel.getStates().value?.cancelable == true)
            dismiss()
        else BuildFlags.stopOwnServices()
    }

    /**
     * Every branch reports through onResult. ShowMessageEffect is always treated as an error and
     * stops the services, whatever the cancelable flag says.
     */
    override fun handleEffect(effect: UiEvent) {
        when(effect) {
            is InstallResultEffect -> {
                dismiss()
                onResult?.invoke(effect.type, effect.message)
            }
            is ShowMessageEffect -> {
                dismiss()
                onResult?.invoke(InstallResultType.ERROR, effect.message)
                BuildFlags.stopOwnServices()
            }
            is InstallApkEffect -> try {
                startInstall(effect.path)
            }
            catch (e: Throwable) {
                onResult?.invoke(InstallResultType.ERROR, "安装异常")
            }
        }
    }

    /**
     * The close button is shown only when the state is cancelable and no download is running. This
     * stops the user from closing the dialog mid-download.
     */
    override fun renderState(state: UpgradeState) {
        //绑定标题
        titleBinder(state.title)

        //绑定升级内容
        upgradeInfoBinder(state.content)

        //绑定关闭状态
        closeVisibilityBinder(state.cancelable && !state.isDownloading)

        //绑定下载进度状态
        downloadProgressBinder(state.isDownloading, state.downloaded, state.total)
    }

    /**
     * The root fills the dialog with a half-transparent black overlay. The centred panel is 60% of
     * the screen width.
     */
    override fun createContentView(context: Context): View = context.frameLayout {
        backgroundColor = Color.parseColor("#80000000")

        // backgroundImage and closeButton are added after the vertical layout, so the FrameLayout
        // draws them on top of it. The 37dp top margin and 73dp top padding push the text below
        // the header image.
        frameLayout {
            verticalLayout {
                setGravity(Gravity.LEFT)
                background = panelBackground()
                topPadding = 73.dp()
                bottomPadding = 20.dp()
                horizontalPadding = 29.dp()

                titleLabel()
                upgradeInfo()
                upgradeButton()
                downloadProgress()
            }.lparams(218.dp()) {
                topMargin = 37.dp()
                bottomMargin = 20.dp()
                gravity = Gravity.CENTER
            }

            backgroundImage()
            closeButton()
        }.lparams((ScreenMetrics.width * 0.6).roundToInt(), wrapContent) {
            gravity = Gravity.CENTER
        }
    }

    //关闭按钮
    fun _FrameLayout.closeButton() {
        // Clicking this button emits UpgradeEvent.Cancel to the view model through the event
        // dispatcher. Its visibility is controlled by closeVisibilityBinder.
        btnClose = imageView {
            scaleType = ImageView.ScaleType.FIT_CENTER
            StateCollector.EventDispatcherUtils.dispatchEvents(this@UpgradeDialog, clickEvents { UpgradeEvent.Cancel })
            setImageResource(R.drawable.dlg_upgrade_close)
        }.lparams(28.dp(), 28.dp()) {
            topMargin = 7.dp()
            gravity = Gravity.TOP or Gravity.RIGHT
        }
    }

    //下载实时提示
    fun _LinearLayout.downloadProgress() {
        // The area starts GONE and is shown only once downloadProgressBinder receives downloading
        // = true.
        llDownload = verticalLayout {
            visibility = View.GONE
            setGravity(Gravity.END or Gravity.CENTER_VERTICAL)

            //进度条
            pbDownload = horizontalProgressBar {
                max = 100
                // The android.R.id.background and android.R.id.progress layer ids let the
                // ProgressBar find the track and the fill. The fill is clipped according to
                // progress out of max 100.
                progressDrawable = layerDrawable {
                    layer {
                        layerId(android.R.id.background)
                        drawable { colorDrawable(AppColors.progressTrack) }
                    }
                    layer {
                        layerId(android.R.id.progress)
                        drawable { clipDrawable { source(colorDrawable(AppColors.progressFill)) } }
                    }
                }
            }.lparams(matchParent)

            //进度百分比
            labDownload = label {
                labelSize = AppTextSizes.progressLabel
                labelColor = AppColors.progressLabel
                labelText = "已下载:0%"
            }.lparams(wrapContent) {
                topMargin = 10.dp()
            }
        }.lparams(matchParent, matchParent) {
            topMargin = 10.dp()
        }
    }

    //标题
    fun _LinearLayout.titleLabel() {
        // The label starts empty. titleBinder fills it from state.title on the first render.
        labTitle = label {
            labelTypeface = Typeface.DEFAULT_BOLD
        }.lparams(wrapContent) {
            gravity = Gravity.CENTER_HORIZONTAL
        }
    }

    //升级按钮
    fun _LinearLayout.upgradeButton() {
        // Clicks emit whatever event StartEventProvider supplies. The button is hidden while
        // downloading.
        btnUpgrade = label {
            labelGravity = Gravity.CENTER
            ButtonConfigurer(this)
            labelTypeface = Typeface.DEFAULT_BOLD
            labelText = "立即升级"
            background = shapeDrawable(ButtonBackgroundStyle)
            StateCollector.EventDispatcherUtils.dispatchEvents(this@UpgradeDialog, clickEvents(StartEventProvider))
        }.lparams(matchParent, 44.dp()) {
            topMargin = 16.dp()
        }
    }

    //升级提示
    fun _LinearLayout.upgradeInfo() {
        constraintLayout {
            // limit the content area to half of the screen height
            maxHeight = (ScreenMetrics.height * 0.5).toInt()

            scrollView {
                isVerticalScrollBarEnabled = false
                txtUpgradeInfo = centeredTextView(InfoTextStyle)
            }
        }.lparams(matchParent) {
            topMargin = 10.dp()
        }
    }

    //背景图片
    fun _FrameLayout.backgroundImage() {
        imageView {
            setImageResource(R.drawable.dlg_upgrade_bg)
        }.lparams(156.dp(), 130.dp()) {
            gravity = Gravity.CENTER_HORIZONTAL
        }
    }

    /**
     * The panel background comes from PanelBackgroundStyle; this method is used as the vertical
     * layout's background in createContentView.
     */
    fun panelBackground(): Drawable = shapeDrawable(PanelBackgroundStyle)
}
