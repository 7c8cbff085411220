/*
 * Provides a DialogFragment base whose content comes from the subclass's createContentView and
 * whose window size, gravity, dim and cancel behaviour come from chained setters read in
 * onCreateView and onStart. Every instance shares one registry list: show dismisses each other
 * listed dialog, lists this one, writes two DialogFragment fields by reflection and commits an add
 * transaction. A shared lifecycle observer drops each dialog from the list at ON_DESTROY. A
 * positive width or height padding is applied at pre-draw through DrawHelper, with a
 * PreDrawObserver removing that listener at ON_STOP.
 */
package com.fenlenor.android.popup

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.context.ScreenMetrics
import app.context.Reflector
import com.fenlenor.draw.DrawHelper
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

abstract class Dialog: DialogFragment() {

    /**
     * Wraps the companion's shownDialogs list; every read and write locks on that list, so show
     * and ON_DESTROY callbacks do not interleave.
     */
    private class DialogRegistry {

        fun addDialog(dialog: DialogFragment) {
            // Returning early on a duplicate keeps a dialog shown again from being listed twice or
            // getting dismissObserver a second time.
            synchronized(shownDialogs) {
                if (shownDialogs.contains(dialog)) {
                    return
                }
                shownDialogs.add(dialog)
                dialog.lifecycle.addObserver(dismissObserver)
            }
        }

        /**
         * Dismisses every tracked dialog except dialog. Entries leave the list only when their owner
         * reaches ON_DESTROY.
         */
        fun dismissOthers(dialog: DialogFragment) {
            synchronized(shownDialogs) {
                for (other in shownDialogs) {
                    if (other != dialog) {
                        other.dismiss()
                    }
                }
            }
        }

        companion object {

            fun register(registry: DialogRegistry, dialog: DialogFragment) = registry.addDialog(dialog)
        }
    }

    /**
     * Weak so the built view does not keep itself alive; while it survives, a recreated view
     * reuses it instead of calling createContentView again.
     */
    private var contentRef: WeakReference<View>? = null  // 弱引用

    /**
     * Read only by onBackKey; false swallows the back key without changing DialogFragment's own
     * cancelable flag.
     */
    private var cancelable = true

    /**
     * Copied into the dialog in onCreateView, so a later change takes effect only when the view is
     * created again.
     */
    private var canceledOnTouchOutside = true

    /** 宽度，用于指定 dialog 的宽度
     * 默认值为屏幕宽度的80%
     */
    private var width: Int = (ScreenMetrics.screenWidth * 0.8f).roundToInt()

    /** 高度，用于指定 dialog 的高度
     * 默认为自适应dialog 的高度
     */
    private var height = ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * 运行时按 view 高度调整的 padding
     * 默认值 -1 代表没有指定，当值为正且小于 view 高度时才生效
     */
    private var heightPadding = -1

    /** 运行时按 view 宽度调整的 padding
     * 默认值 -1 代表没有指定。
     * 当值为正且小于 view 宽度时才生效
     */
    private var widthPadding = -1

    /**
     * dialog 的 gravity，默认居中
     */
    private var gravity = Gravity.CENTER

    /**
     * dialog 窗口的 x 偏移量，Int.MAX_VALUE 代表未指定
     */
    private var offsetX = Int.MAX_VALUE

    /**
     * dialog 窗口的 y 偏移量，Int.MAX_VALUE 代表未指定
     */
    private var offsetY = Int.MAX_VALUE

    private var alpha = 1.0f

    private var dimAmount = 0.8f

    private var windowAnimations = -1

    /**
     * 设置 Dialog 的背景
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        requireDialog().let { dial ->
            dial.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dial.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dial.setCanceledOnTouchOutside(canceledOnTouchOutside)
            dial.setOnKeyListener { dialog, keyCode, event -> this.onBackKey(dialog, keyCode, event)}
            contentRef?.get()?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                return it
            }
            // Reached only when no earlier view survives; the new one is kept weakly for the next
            // onCreateView.
            return createContentView(requireContext()).also { contentRef = WeakReference(it) }
        }
    }

    fun show(fragment: Fragment) = show(fragment.parentFragmentManager)

    fun show(activity: FragmentActivity) = show(activity.supportFragmentManager)

    fun show(manager: FragmentManager) = show(manager, null)

    override fun show(manager: FragmentManager, tag: String?) {
        // dismiss others first.
        registry.dismissOthers(this)
        // addDialog ignores an already listed dialog, so calling show again on the same instance
        // adds no second observer.
        DialogRegistry.register(registry, this)

        // reset mDismissed & mShownByMe via reflection.
        Reflector.on(this)
            .setFieldValue("mDismissed", false)
            .setFieldValue("mShownByMe", true)
        // super.show is never called here, so DialogFragment's own flags are written by name above
        // and the add is committed directly; commit is asynchronous and throws if the manager has
        // already saved its state.
        manager.beginTransaction().add(this, tag).commit()
    }

    protected abstract fun createContentView(context: Context): View

    /**
     * Setters only store values and return this for chaining; onStart reads them, so a change made
     * after the dialog started shows at its next onStart.
     */
    fun setWidth(width: Int): Dialog {
        this.width = width
        return this
    }

    fun setHeight(height: Int): Dialog {
        this.height = height
        return this
    }

    fun setHeightMatchParent(): Dialog {
        return setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Sizes against the screen height at call time: 0.5 on a 2000-pixel screen gives 1000, exactly
     * 1f gives MATCH_PARENT, and a negative percent gives a negative size that sanitizeSize turns
     * into WRAP_CONTENT.
     */
    fun setHeightPercent(percent: Float): Dialog {
        this.height =
            if (percent == 1f) ViewGroup.LayoutParams.MATCH_PARENT else (ScreenMetrics.screenHeight * percent).roundToInt()
        return this
    }
    
    fun setWidthMatchParent(): Dialog {
        return setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun setWidthPercent(percent: Float): Dialog {
        this.width =
            if (percent == 1f) ViewGroup.LayoutParams.MATCH_PARENT else (ScreenMetrics.screenWidth * percent).roundToInt()
        return this
    }

    /**
     * 设置 gravity
     */
    fun setGravity(gravity: Int): Dialog {
        this.gravity = gravity
        return this
    }

    protected fun onBackKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent?): Boolean {
        // Both the down and up events of the back key are consumed when not cancelable; other
        // keys, and back when cancelable, fall through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !cancelable) {
            return true
        }
        return false // continues to propagate the key.
    }

    fun setDialogCancelable(cancelable: Boolean): Dialog {
        this.cancelable = cancelable
        return this
    }

    fun setCanceledOnTouchOutside(cancel: Boolean): Dialog {
        this.canceledOnTouchOutside = cancel
        return this
    }

    fun setDimAmount(amount: Float): Dialog {
        this.dimAmount = amount
        return this
    }

    private fun sanitizeSize(size: Int): Int {
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through; any other negative, e.g. -5,
        // becomes WRAP_CONTENT, while zero and positives stay pixel sizes.
        return if (size < 0 && size != ViewGroup.LayoutParams.WRAP_CONTENT && size != ViewGroup.LayoutParams.MATCH_PARENT)
            ViewGroup.LayoutParams.WRAP_CONTENT else size
    }

    /**
     * 设置窗口属性及运行时的 padding 调整
     */
    override fun onStart() {
        super.onStart()
        requireDialog().let { dial ->
            // 设置 dialog 的属性
            val windowParams = dial.window?.attributes
            // The attributes object is edited and then assigned back, since the window applies
            // changes on that assignment.
            windowParams?.let {
                it.width = sanitizeSize(width)
                it.height = sanitizeSize(height)
                it.alpha = alpha
                it.dimAmount = dimAmount
                // Int.MAX_VALUE and -1 mark unset values, so the window keeps its own x, y and
                // animations unless one was stored.
                if (offsetX != Int.MAX_VALUE) it.x = offsetX
                if (offsetY != Int.MAX_VALUE)it.y = offsetY
                it.gravity = gravity
                if (windowAnimations != -1)it.windowAnimations = windowAnimations
                dial.window?.attributes = it
            }
            
            // 设置运行时再调整宽高
            view?.let {
                if (widthPadding <= 0 && heightPadding <= 0)
                    return
                
                // 预绘制
                val onDrawListener = ViewTreeObserver.OnPreDrawListener {
                    if (it.width <= 0 || it.height <= 0) {
                        // 无尺寸，不调整
                        return@OnPreDrawListener true
                    }
                    // 处理宽度，调整后取消本次绘制
                    var drew = true
                    // Applies only when 1 <= padding < view width, e.g. 40 on a 600-wide view, and
                    // not yet applied. Returning false cancels this frame, so the offset shows on
                    // the next draw.
                    if (widthPadding in 1 until it.width && it.paddingLeft != widthPadding) {
                        DrawHelper.setOffsetX(it, widthPadding)
                        drew = false
                    }
                    // 处理高度，调整后取消本次绘制
                    if (heightPadding in 1 until it.height && it.paddingTop != heightPadding) {
                        DrawHelper.setOffsetY(it, heightPadding)
                        drew = false
                    }
                    // True lets the frame draw; false after any adjustment skips it, so when both
                    // paddings change in one pass only one frame is dropped.
                    return@OnPreDrawListener  drew
                }
                // The listener stays for every pre-draw until stop, when PreDrawObserver removes
                // it and itself; the next start adds them again.
                it.viewTreeObserver.addOnPreDrawListener(onDrawListener)
                // 注册生命周期观察者
                lifecycle.addObserver(PreDrawObserver(it, onDrawListener))
            }
            
        }
    }

    companion object {

        /**
         * One registry and one list are shared by every Dialog in the process; the list holds each
         * dialog strongly until its ON_DESTROY.
         */
        private val registry = DialogRegistry()

        private val shownDialogs = ArrayList<DialogFragment>(2)

        private val dismissObserver = LifecycleEventObserver(function = ::onLifecycleDestroy)

        private fun onLifecycleDestroy(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                synchronized (shownDialogs) {
                    // A source that is not a DialogFragment returns here without touching the
                    // list.
                    shownDialogs.remove(source as? DialogFragment ?: return)
                }
            }
        }
    }
}
