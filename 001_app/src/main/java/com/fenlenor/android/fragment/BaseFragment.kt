/*
 * Turns several separate signals into one visibility state for the fragment and reports each
 * change to subclasses and registered listeners. The signals are: lifecycle at RESUMED, a
 * pager-tab flag, the view being VISIBLE before a draw, the view being attached to a window, and
 * userVisibleHint. Each signal is a delegated Boolean whose write recomputes the combined state
 * only when its value really changes. A lifecycle observer, an attach-state listener and a
 * pre-draw listener feed these values, and detaching the view removes both listeners. The class
 * also holds the navigation that opened it and passes back presses to child navigations first.
 */
package com.fenlenor.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.result.view.VisibilityCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

open class BaseFragment : Fragment(), View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {

    /**
     * beforeChange rejects writes of the same value, so the stored value stays put and the
     * callback runs only on a real change; onValueChanged checks again in case a subclass
     * overrides isValueChanged.
     */
    class ChangeCallbackProperty(initialValue: Boolean, val callback: () -> Unit) :
        ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            onValueChanged(property, oldValue, newValue)
        }

        override fun beforeChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean): Boolean {
            return isValueChanged(property, oldValue, newValue)
        }

        protected open fun onValueChanged(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (oldValue != newValue) {
                callback()
            }
        }

        protected open fun isValueChanged(property: KProperty<*>, oldValue: Boolean, newValue: Boolean): Boolean {
            return oldValue != newValue
        }
    }


    private var mNavigation: FragmentNavigation? = null

    /**
     * Reading this before it is assigned throws a NullPointerException; FragmentNavigation assigns
     * it when it first adds a BaseFragment.
     */
    var navigation: FragmentNavigation
        get() = mNavigation!!
        set(value) {
            mNavigation = value
        }

    private val visibilityListeners = ArrayList<VisibilityCallback>()
    private var mFragmentVisible: Boolean by ChangeCallbackProperty(false, ::checkFragmentVisibility)
    private var mViewPagerTabVisible: Boolean by ChangeCallbackProperty(true, ::checkFragmentVisibility)
    private var mViewVisible: Boolean by ChangeCallbackProperty(false, ::checkFragmentVisibility)
    private var mViewAttach: Boolean by ChangeCallbackProperty(false, ::checkFragmentVisibility)

    /**
     * visibleState keeps the last reported visibility, firstCheckPending forces the first check to
     * report, and firstVisibilityCheck is used up by the first visible report.
     */
    private val visibleState = AtomicBoolean(false)
    private val firstCheckPending = AtomicBoolean(true)
    private val firstVisibilityCheck = AtomicBoolean(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every lifecycle event, so an ON_PAUSE that drops the state to STARTED sets
        // the flag to false.
        lifecycle.addObserver(LifecycleEventObserver { source, _ ->
            mFragmentVisible = source.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        })
    }

    override fun setArguments(args: Bundle?) {
        super.setArguments(args)
        // This also runs when FragmentNavigation.applyArguments writes the merged bundle back.
        onCreateFragmentState(args)
    }

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Subclasses provide the view here; a null result means onViewCreated never runs and no
        // view listeners are registered.
        return createFragmentView(inflater, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.addOnAttachStateChangeListener(this)
        view.viewTreeObserver.addOnPreDrawListener(this)
        // The view may not be attached yet, so the current state is read here and the attach
        // listener tracks later changes.
        mViewAttach = view.isAttachedToWindow
    }

    fun addVisibilityListener(listener: VisibilityCallback) {
        synchronized(visibilityListeners) {
            visibilityListeners.add(listener)
        }
    }

    fun removeVisibilityListener(listener: VisibilityCallback) {
        synchronized(visibilityListeners) {
            visibilityListeners.remove(listener)
        }
    }

    protected open fun onCreateFragmentState(savedInstanceState: Bundle?) {

    }

    protected open fun onVisibilityChanged(visible: Boolean, firstCheck: Boolean) {

    }

    private fun checkFragmentVisibility() {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED)
            return

        // 新的最终可见性
        val visible = mViewPagerTabVisible && mFragmentVisible && userVisibleHint && mViewVisible && mViewAttach

        // compareAndSet(!visible, visible) succeeds only when the stored value was the opposite of
        // the new one. For example, a stored false with a new true reports the change, while a
        // stored true with a new true is ignored. On the first check the stored value is still
        // updated, but the result is forced to true so an initial invisible state is reported too.
        val isInit = firstCheckPending.compareAndSet(true, false)
        val result = if (isInit) {
            // 首次检查总是回调，同时记录当前可见性
            visibleState.compareAndSet(!visible, visible)
            true
        } else {
            // 不是首次，正常更新
            visibleState.compareAndSet(!visible, visible)
            // false 表示和原先一致，忽略本次事件
        }
        if (result) {
            // 状态是 true 的话，就要消化 "首次时机是否true的" 标签
            val firstCheck = if (visible) {
                firstVisibilityCheck.compareAndSet(true, false)
            } else {
                false
            }
            onVisibilityChanged(visible, firstCheck)
            // Listeners are called while this lock is held.
            synchronized(visibilityListeners) {
                visibilityListeners.forEach {
                    it.onToggle(visible)
                }
            }
        }
    }

    override fun onPreDraw(): Boolean {
        val view = view
        // This runs before every frame, and returning true lets the frame draw.
        mViewVisible = view != null && view.visibility == View.VISIBLE
        return true
    }

    override fun onViewAttachedToWindow(v: View) {
        mViewAttach = true
    }

    override fun onViewDetachedFromWindow(v: View) {
        mViewAttach = false
        // After detach this view gives no further attach or pre-draw updates, and all visibility
        // listeners are dropped.
        with(v){
            removeOnAttachStateChangeListener(this@BaseFragment)
            viewTreeObserver.removeOnPreDrawListener(this@BaseFragment)
        }
        synchronized(visibilityListeners) {
            visibilityListeners.clear()
        }
    }

    protected open fun createFragmentView(inflater: LayoutInflater, container: ViewGroup?): View? {
        return null
    }

    protected open fun getChildNavigations(): Array<FragmentNavigation> {
        return emptyArray()
    }

    open fun handleBackPressedInChildren(): Boolean {
        var backHandle = false
        // Every child navigation gets handleBack, even after an earlier child has consumed the
        // event, because handle is computed before the OR.
        getChildNavigations().forEach {
            val handle = it.handleBack()
            backHandle = backHandle || handle
        }
        return backHandle
    }
}
