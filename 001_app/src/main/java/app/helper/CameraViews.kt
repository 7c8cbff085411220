package app.helper

import android.view.ViewManager
import androidx.camera.view.PreviewView
import app.camera.view.ScanLineView
import org.jetbrains.anko.custom.ankoView

/**
 * Adds a camera preview to this layout; [init] gets the new view.
 */
fun ViewManager.cameraPreview(init: (PreviewView) -> Unit): PreviewView =
    ankoView({ PreviewView(it) }, 0) { init(this) }

/**
 * Adds the moving scan line overlay to this layout; [init] gets the new view.
 */
fun ViewManager.scanLineView(init: (ScanLineView) -> Unit): ScanLineView =
    ankoView({ ScanLineView(it) }, 0) { init(this) }
