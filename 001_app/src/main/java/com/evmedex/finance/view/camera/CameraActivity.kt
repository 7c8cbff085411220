package com.evmedex.finance.view.camera

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.camera.view.CameraEvent
import app.camera.view.CameraState
import app.camera.view.CameraViewModel
import app.camera.view.CameraWidget
import app.mvi.UiEvent
import app.mvi.web.BaseMviActivity
import org.jetbrains.anko._LinearLayout

/**
 * QR code scanner (route "scan"): the camera preview with the scan line, whose frames are decoded
 * until one holds a QR code, and an album button that decodes a picked picture. It finishes with
 * the text under the "result" extra; closing it finishes without a result.
 */
class CameraActivity : BaseMviActivity<CameraState, CameraEvent, UiEvent, CameraViewModel>() {

    /**
     * viewModels() scopes the view model to this activity, so it outlives a configuration change.
     */
    override val viewModel: CameraViewModel by viewModels()

    private val widget by lazy { CameraWidget(lifecycleScope) }

    /**
     * No toolbar is built, so the content fills the whole window.
     */
    override fun hasToolbar(savedInstanceState: Bundle?): Boolean = false

    override fun createContent(builder: _LinearLayout, savedInstanceState: Bundle?): View {
        // The view model takes the widget's events before the layout starts sending them.
        widget.bindEvents(viewModel)
        // A frame without a QR code is skipped: the next one is tried.
        widget.analyzer = { runCatching { viewModel.onAnalyzer(it) } }
        return widget.buildLayout(builder, onBackPressedDispatcher, this)
    }

    /**
     * Every camera event is handled by the widget.
     */
    override fun processEvent(event: CameraEvent) = widget.processEvent(event)

    /**
     * Nothing is drawn from state; the screen changes only through events and effects.
     */
    override fun renderState(state: CameraState) {}

    /**
     * Effects that reach handleCustomEffect all go to the widget.
     */
    override fun handleCustomEffect(effect: UiEvent) = widget.onEvent(effect)
}
