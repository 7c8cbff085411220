/*
 * Camera screen events: take a photo, focus at a metering point, or pick from album.
 */
package app.camera.view

import androidx.camera.core.MeteringPoint
import app.mvi.event.MviEvent

sealed interface CameraEvent : MviEvent {
    object TakePhoto : CameraEvent
    data class FocusMeteringAction(val point: MeteringPoint) : CameraEvent
    object FromAlbum : CameraEvent
}
