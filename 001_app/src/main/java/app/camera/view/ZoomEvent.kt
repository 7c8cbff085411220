package app.camera.view

import app.mvi.UiEvent

/**
 * Asks the bound camera to zoom to [value] (a zoom ratio, 1 = no zoom).
 */
data class ZoomEvent(val value: Float) : UiEvent
