/*
 * A stateless singleton used as the camera view model's only state.
 */
package app.camera.view

object CameraState
