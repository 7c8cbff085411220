// Stands in for CameraX's androidx.camera.view.PreviewView (CameraX is not served): shows a
// Preview's picture scaled to fill the view (CameraX's default FILL_CENTER), and maps touch points
// of the view to metering points.
package androidx.camera.view

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val pictureView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        addView(pictureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val surfaceProvider = Preview.SurfaceProvider { request ->
        post { pictureView.setImageBitmap(request.picture) }
    }

    val meteringPointFactory: MeteringPointFactory = object : MeteringPointFactory() {
        // This ignores the centre crop, unlike CameraX, which maps through the preview's
        // transform.
        override fun convertPoint(x: Float, y: Float) =
            PointF(x / width.coerceAtLeast(1), y / height.coerceAtLeast(1))
    }
}
