/*
 * Builds a camera screen with a full-size CameraX preview, a scan-line overlay, a close button and
 * an album button, and turns camera frames and user actions into CameraEvent flows. buildLayout
 * creates the PreviewView and stores it, then calls startCamera. startCamera waits for
 * ProcessCameraProvider on the main executor, picks a front or back selector, and binds the
 * preview and image-analysis use cases. Each analysed frame becomes a Bitmap and is handed to the
 * analyzer callback. Touches, album clicks and the initial focus and TakePhoto events all flow
 * into one EventDispatcherImpl. The order matters: cameraPreview must be set before startCamera,
 * and cameraProvider before any camera query, because both guards return null until then.
 */
package app.camera.view

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Bitmap
import android.util.Size
import androidx.activity.OnBackPressedDispatcher
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import app.camera.view.CameraEvent.FocusMeteringAction
import app.camera.view.CameraEvent.FromAlbum
import app.camera.view.CameraEvent.TakePhoto
import app.context.AppContext
import app.draw.dpToPxInt
import app.drawable.YuvToRgbConverter
import app.helper.Utils
import app.helper.cameraPreview
import app.helper.scanLineView
import app.mvi.UiEvent
import app.mvi.event.EventDispatcherImpl
import app.mvi.event.EventProcessor
import app.mvi.event.StateCollector
import app.mvi.event.clickEvents
import app.mvi.event.collectEvents
import app.runner.offerSafely
import com.gzdmrzdb.app.R
import com.evmedex.finance.view.camera.CameraActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import java.util.HashMap
import java.util.concurrent.Executors

/**
 * Implements StateCollector by delegating to eventDispatcher. lifecycleScope runs frame analysis,
 * and its Job also ends the analysis executor.
 */
class CameraWidget(val lifecycleScope: LifecycleCoroutineScope) : StateCollector<CameraEvent> {
    /**
     * Set only in the provider future's listener. Reads go through queryProvider, which checks
     * isInitialized, so early calls yield null instead of throwing.
     */
    private lateinit var cameraProvider: ProcessCameraProvider

    private val eventDispatcher = EventDispatcherImpl<CameraEvent>()

    /**
     * Caches use cases under the companion keys, so a repeated bind reuses the same Preview and
     * ImageAnalysis. If an entry has the wrong type, the as? cast fails and a new use case is
     * built.
     */
    private val useCases: HashMap<String, UseCase> = HashMap()

    /**
     * Comes from system display metrics, so it is the whole display and not this view. It sizes
     * both the camera target resolution and the scan frame.
     */
    private val screenHeight by lazy { Resources.getSystem().displayMetrics.heightPixels }

    private val screenWidth by lazy { Resources.getSystem().displayMetrics.widthPixels }

    // Shut down when the lifecycle scope ends, at destroy.
    private val analysisExecutor = Executors.newSingleThreadExecutor().also { executor ->
        lifecycleScope.coroutineContext[Job]?.invokeOnCompletion { executor.shutdown() }
    }

    /**
     * While false, touches on the preview emit no focus event, and the touch listener returns
     * false, leaving the touch unconsumed.
     */
    private var meteringEnabled: Boolean = false

    // Only one frame is analysed at a time
    private val mutex = Mutex()

    override val coroutineScope: CoroutineScope
        get() = eventDispatcher.coroutineScope

    override fun processEvent(event: CameraEvent) {
        eventDispatcher.processEvent(event)
    }

    override fun attachProcessor(scope: CoroutineScope, processor: EventProcessor<CameraEvent>) {
        eventDispatcher.attachProcessor(scope, processor)
    }

    fun <T> bindEvents(processor: T) where T : ViewModel, T : EventProcessor<CameraEvent> {
        eventDispatcher.attachTo(processor)
    }

    fun sendToEvents(events: Flow<CameraEvent>) {
        eventDispatcher.dispatchEvents(events)
    }

    /**
     * Runs with each converted frame while the mutex is held. The bitmap is recycled as soon as
     * the call returns, so it must not be kept beyond the call.
     */
    var analyzer: (suspend (Bitmap) -> Unit)? = null

    private lateinit var cameraPreview: PreviewView

    /**
     * Stays null until bindUseCases succeeds, so zoom requests before binding are dropped by the
     * safe calls in onEvent.
     */
    private var camera: Camera? = null

    /**
     * Returns false, rather than failing, while the provider is still uninitialised.
     */
    fun hasFrontCamera(): Boolean {
        return queryProvider {
            it.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
        } ?: false
    }

    fun hasBackCamera(): Boolean {
        return queryProvider {
            it.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
        } ?: false
    }

    /**
     * The whole body runs inside withPreview, so nothing happens unless cameraPreview is already
     * set. The outer catch covers only synchronous failures from getInstance or addListener.
     */
    private fun startCamera(activity: CameraActivity) {
        try {
            withPreview {
                val future = ProcessCameraProvider.getInstance(activity)
                future.addListener({
                    // Must be assigned before selectorOf, whose camera checks see no provider and
                    // return null until this is set. A failed initialisation throws here, on the
                    // main executor, outside the catch below.
                    cameraProvider = try {
                        future.get()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        activity.showMsg("摄像头初始化失败")
                        return@addListener
                    }
                    val selector = selectorOf()
                    if (selector == null) {
                        activity.showMsg("无可用摄像头")
                    } else {
                        // it is the PreviewView from withPreview. The activity serves as
                        // LifecycleOwner, so the camera binding follows the activity's lifecycle.
                        bindUseCases(
                            activity, it, selector
                        )
                    }
                }, ContextCompat.getMainExecutor(activity))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            activity.showMsg("摄像头初始化失败")
        }
    }

    /**
     * Adds a weight-1 RelativeLayout to v and returns that same v.
     */
    fun buildLayout(
        v: _LinearLayout, dispatcher: OnBackPressedDispatcher, activity: CameraActivity
    ): _LinearLayout {
        with(v) {
            relativeLayout {
                cameraPreview {
                    // Must be assigned before startCamera, since withPreview skips the start while
                    // this field is uninitialised.
                    cameraPreview = it
                    startCamera(activity)
                    produceMeteringEvents(it)
                }.lparams(width = matchParent, height = matchParent)
                scanLineView {
                    with(it) {
                        // The scan frame is 80% of screen width and 60% of height, placed 5% down.
                        // A 1080×2340 screen gives 864×1404 px at y=117.
                        setScanWidth(screenWidth * 0.8f)
                        setScanHeight(screenHeight * 0.6f)
                        setScanY(screenHeight * 0.05f)
                        adjustSpeed(1500)
                        start()
                    }
                }.lparams(width = matchParent, height = matchParent)
                imageView {
                    setImageResource(R.drawable.ic_close)
                    // Routes through the back-pressed dispatcher, so any registered back callbacks
                    // run before the default back behaviour.
                    setOnClickListener {
                        dispatcher.onBackPressed()
                    }
                    dpToPxInt(16).let {
                        setPadding(it, it, it, it)
                    }
                }.lparams(width = dpToPxInt(52), height = dpToPxInt(52))
                imageView {
                    setImageResource(R.drawable.ic_album)
                    sendToEvents(clickEvents { FromAlbum })
                    dpToPxInt(10).let {
                        setPadding(it, it, it, it)
                    }
                }.lparams(width = dpToPxInt(70), height = dpToPxInt(70)) {
                    alignParentEnd()
                    alignParentBottom()
                    rightMargin = dpToPxInt(16)
                    bottomMargin = dpToPxInt(22)
                }
            }.lparams {
                weight = 1f
                width = matchParent
                height = matchParent
            }
        }
        return v
    }

    /**
     * Only ZoomEvent is handled; any other UiEvent is ignored.
     */
    fun onEvent(effect: UiEvent) {
        when (effect) {
            is ZoomEvent -> {
                camera?.cameraControl?.setZoomRatio(effect.value)
            }
        }
    }

    /**
     * Returns the cached Preview, or builds one at screen resolution and caches it.
     */
    private fun getPreviewUseCase(): Preview {
        return (useCases[USE_CASE_PREVIEW] as? Preview) ?: Preview.Builder().apply {
            setTargetResolution(getResolution())
        }.build().also {
            useCases[USE_CASE_PREVIEW] = it
        }
    }

    /**
     * Width by height of the full display, e.g. Size(1080, 2340).
     */
    private fun getResolution(): Size = Size(screenWidth, screenHeight)

    private fun getImageAnalysis(): ImageAnalysis {
        return (useCases[USE_CASE_IMAGE_ANALYSIS] as? ImageAnalysis) ?: ImageAnalysis.Builder().apply {
            setTargetResolution(getResolution())
        }.build().also {
            // The executor only launches a coroutine, so its thread returns at once and the image
            // stays open until that coroutine closes it.
            it.setAnalyzer(analysisExecutor) { analyseFrame(it) }
            useCases[USE_CASE_IMAGE_ANALYSIS] = it
        }
    }

    /**
     * The mutex lets at most one frame convert and analyse at a time. Frames that arrive meanwhile
     * wait as suspended coroutines on Dispatchers.Default.
     */
    private fun analyseFrame(image: ImageProxy) {
        lifecycleScope.launch(Dispatchers.Default) {
            mutex.withLock {
                try {
                    val width = image.cropRect.width()
                    val height = image.cropRect.height()
                    val bytes = Utils.imageToNv21(image)
                    val bitmap =
                        YuvToRgbConverter.convert(
                            AppContext.get(),
                            bytes,
                            width,
                            height
                        )
                    analyzer?.invoke(bitmap)
                    Utils.recycleBitmap(bitmap)
                } catch (e: Throwable) {
                    e.printStackTrace()
                } finally {
                    // Closing in finally runs on success or failure. ImageAnalysis delivers no
                    // further frames until each image is closed.
                    image.close()
                }
            }
        }
    }

    /**
     * Does nothing while the provider is uninitialised. unbindAll clears earlier bindings first,
     * so a repeat call swaps in the new group instead of adding to it.
     */
    @SuppressLint("RestrictedApi", "UnsafeOptInUsageError")
    private fun bindUseCases(
        lifecycle: LifecycleOwner, preview: PreviewView, selector: CameraSelector
    ) {
        try {
            queryProvider {
                val previewUseCase = getPreviewUseCase()
                cameraProvider.unbindAll()
                val useCaseGroup = UseCaseGroup.Builder().run {
                    addUseCase(previewUseCase)
                    addUseCase(getImageAnalysis())
                    build()
                }
                camera = cameraProvider.bindToLifecycle(lifecycle, selector, useCaseGroup)

                // Connects the PreviewView surface only after the group is bound.
                previewUseCase.setSurfaceProvider(preview.surfaceProvider)

                // The centre of the view in view pixels, e.g. (540, 960) for a 1080×1920 preview.
                val point = preview.meteringPointFactory.createPoint(
                    preview.width / 2f, preview.height / 2f
                )
                // Each event goes out as its own flow: a centre focus first, then TakePhoto.
                emitEvent(FocusMeteringAction(point))
                emitEvent(TakePhoto)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Prefers the front camera; the back camera is used only when no front one exists. Returns
     * null when neither exists or the provider is unset.
     */
    private fun selectorOf() = when {
        hasFrontCamera() -> CameraSelector.DEFAULT_FRONT_CAMERA
        hasBackCamera() -> CameraSelector.DEFAULT_BACK_CAMERA
        else -> null
    }

    /**
     * Wraps one event in a flow that sends it, then suspends in awaitClose until collection is
     * cancelled, so the flow never completes on its own.
     */
    private fun emitEvent(event: CameraEvent) {
        sendToEvents(collectEvents<CameraEvent> {
            send(event)
            awaitClose { }
        })
    }

    /**
     * Runs block only once cameraPreview is assigned; otherwise returns null.
     */
    private fun <R> withPreview(block: (PreviewView) -> R): R? =
        if (::cameraPreview.isInitialized) block(cameraPreview) else null

    private fun <E : CameraEvent> produceEvents(block: suspend ProducerScope<E>.() -> Unit) {
        sendToEvents(collectEvents(block))
    }

    private fun <R> queryProvider(query: (ProcessCameraProvider) -> R): R? =
        if (::cameraProvider.isInitialized) query(cameraProvider) else null

    @SuppressLint("ClickableViewAccessibility")
    private fun produceMeteringEvents(preview: PreviewView) {
        // The touch listener exists only while this flow is collected; awaitClose removes it when
        // collection stops.
        produceEvents<FocusMeteringAction> {
            preview.setOnTouchListener { _, event ->
                if (meteringEnabled) {
                    // The point is built from touch coordinates in view pixels, so it matches
                    // where the user tapped on the preview.
                    val point = preview.meteringPointFactory.createPoint(event.x, event.y)
                    offerSafely(FocusMeteringAction(point))
                }
                meteringEnabled
            }
            awaitClose {
                preview.setOnTouchListener(null)
            }
        }
    }

    /**
     * Keys for the useCases map; one entry exists per use-case kind.
     */
    companion object {
        private const val USE_CASE_PREVIEW = "preview"

        private const val USE_CASE_IMAGE_ANALYSIS = "imageAnalysis"
    }
}
