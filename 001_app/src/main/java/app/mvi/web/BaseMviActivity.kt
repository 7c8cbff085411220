/*
 * Builds the screen's root view in code as a vertical Anko layout. When hasToolbar allows, a
 * toolbar block comes first: a white spacer, a row with a back button and a centered title, and
 * another white spacer. The content that subclasses add through createContent follows it.
 * View-model effects reach handleEffect, which shows messages, finishes with a result, or passes
 * anything else to handleCustomEffect. The shared loadingHelper is hidden on destroy.
 */
package app.mvi.web

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import app.mvi.MessageEffect
import app.mvi.MviActivity
import app.mvi.MviViewModel
import app.mvi.UiEvent
import app.mvi.event.StateCollector
import app.mvi.event.MviEvent
import app.mvi.event.EventProcessor
import core.widget.label as labelView
import app.draw.dp
import app.draw.toPx
import app.theme.TextSize
import app.helper.FinishEffect
import app.helper.Utils
import com.gzdmrzdb.app.R
import com.evmedex.finance.helper.LoadingHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

abstract class BaseMviActivity<STATE : Any, E : MviEvent, EFFECT : UiEvent, VM : MviViewModel<STATE, EFFECT>> : MviActivity<STATE, EFFECT, VM>(),
    StateCollector<E> {
    val loadingHelper = LoadingHelper()
    /**
     * Backed by lifecycleScope, so coroutines started through this scope are cancelled when the
     * activity is destroyed.
     */
    override val coroutineScope: CoroutineScope = lifecycleScope

    /**
     * Read while createView builds the root, so a changed value does not repaint a root that
     * already exists.
     */
    open val bodyColor : Int get() = Color.WHITE

    /**
     * StateCollector 的实现，默认不处理，如需处理请重写
     */
    override fun attachProcessor(scope: CoroutineScope, processor: EventProcessor<E>) {
        // 默认空实现
    }


    override fun createView(savedInstanceState: Bundle?): View = verticalLayout {
        layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
        backgroundColor = bodyColor

        // The toolbar block is added before createContent runs, so in this vertical layout it
        // always sits above the content. Returning false leaves only the content.
        if (hasToolbar(savedInstanceState)) {
            view {
                backgroundColor = Color.WHITE
            }.lparams(matchParent, 20.toPx())

            relativeLayout {
                leftPadding = 10.dp()
                rightPadding = 15.dp()
                backgroundColor = Color.WHITE

                imageView {
                    setOnClickListener {
                        // Goes through the dispatcher so registered back callbacks run before the
                        // default back handling.
                        onBackPressedDispatcher.onBackPressed()
                    }
                    setImageResource(R.drawable.goback)

                }.lparams(20.dp(), 20.dp()) {
                    centerVertically()
                    alignParentLeft()
                }
                // The label is added only for a non-null, non-empty activity title, and it is
                // centered in the row independently of the back icon.
                getTitle()?.takeIf { it.isNotEmpty() }?.let {
                    labelView {
                        labelText = it.toString()
                        labelSize = TextSize.label
                        labelColor = Color.BLACK
                    }.lparams(wrapContent, wrapContent) {
                        centerInParent()
                    }
                }
                // Runs after the back button and title are added, so views it adds stack on top of
                // them; its return value is not used here.
                configureToolbar(this)

            }.lparams(matchParent, wrapContent)

            view {
                backgroundColor = Color.WHITE
            }.lparams(matchParent, 20.toPx())
        }

        createContent(this, savedInstanceState)
    }

    open fun hideLoading() {
        loadingHelper.hide()
    }

    open fun hasToolbar(savedInstanceState: Bundle?): Boolean {
        return true
    }

    open fun configureToolbar(toolbar: _RelativeLayout): View? {
        return null
    }

    abstract fun createContent(builder: _LinearLayout, savedInstanceState: Bundle?): View

    override fun handleEffect(effect: EFFECT) {
        when (effect) {
            is MessageEffect -> {
                showMsg(effect.content)
            }

            is FinishEffect -> {
                // A non-null bundle finishes with RESULT_OK and the bundle as extras. A null
                // bundle finishes with RESULT_CANCELED.
                return effect.bundle?.let {
                    val resultIntent = Intent()
                    resultIntent.putExtras(it)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                } ?: let {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            }

            else -> {
                handleCustomEffect(effect)
            }
        }
    }

    /**
     * 重写此方法处理 [MessageEffect] 和 [FinishEffect] 外的所有事件
     *
     * @param effect 事件
     */
    abstract fun handleCustomEffect(effect: EFFECT)

    open fun showMsg(message: CharSequence) {
        // Launched on lifecycleScope, so the call runs on the main thread and does not run once
        // the activity's scope is cancelled.
        lifecycleScope.launch {
            Utils.showMsg(message.toString())
        }
    }

    override fun onDestroy() {
        // runCatching keeps an exception from hideLoading, including one from an override, from
        // stopping super.onDestroy.
        runCatching { hideLoading() }
        super.onDestroy()
    }

}
