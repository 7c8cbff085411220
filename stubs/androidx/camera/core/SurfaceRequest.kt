// Stands in for CameraX's androidx.camera.core.SurfaceRequest (CameraX is not served): a preview's
// request for somewhere to show the camera's picture. The stand-in camera hands its picture over
// as a Bitmap instead of drawing it into a Surface.
package androidx.camera.core

import android.graphics.Bitmap

class SurfaceRequest internal constructor(internal val picture: Bitmap)
