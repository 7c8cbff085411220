// Stands in for CameraX's androidx.camera.core.ImageAnalysis (CameraX is not served): while the
// camera is open, hands its frames to the analyzer on the analyzer's executor as YUV_420_888
// ImageProxy frames, the next one only once the previous one is closed (CameraX's default
// "keep only latest" strategy). The frames have the stand-in camera's picture size.
package androidx.camera.core

import android.util.Size
import androidx.camera.core.impl.StandInCamera
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor() : UseCase() {

    class Builder {
        /**
         * The target resolution is ignored here, unlike CameraX, which picks an output size near
         * it; frames keep the picture's size.
         */
        fun setTargetResolution(resolution: Size): Builder = this

        fun build(): ImageAnalysis = ImageAnalysis()
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    private var analyzer: Pair<Executor, Analyzer>? = null
    private var frameLoop: FrameLoop? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    override fun onCameraStateChanged(open: Boolean) {
        frameLoop?.running = false
        frameLoop = camera?.takeIf { open }?.let { FrameLoop(it).apply { start() } }
    }

    private inner class FrameLoop(private val camera: StandInCamera) : Thread("CameraX-frames") {
        @Volatile
        var running = true
        private val frameOut = AtomicBoolean(false)

        init {
            isDaemon = true
        }

        override fun run() {
            while (running) {
                val (executor, analyzer) = analyzer ?: (null to null)
                if (executor != null && analyzer != null && frameOut.compareAndSet(false, true)) {
                    val image = camera.yuvFrame().toImageProxy { frameOut.set(false) }
                    try {
                        executor.execute { analyzer.analyze(image) }
                    } catch (e: RejectedExecutionException) {
                        return
                    }
                }
                sleep(FRAME_INTERVAL_MS)
            }
        }
    }

    private companion object {
        const val FRAME_INTERVAL_MS = 100L
    }
}
