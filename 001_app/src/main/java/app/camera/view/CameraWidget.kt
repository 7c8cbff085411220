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
import app.camera.view.CameraEvent.FormAlbum
import app.camera.view.CameraEvent.TakePhoto
import app.context.AppContext
import app.draw.dpToPxInt
import app.drawable.YuvToRgbConverter
import app.helper.Utils
import app.helper.cameraPreview
import app.helper.channelWrapper
import app.helper.threeDReader
import app.mvi.UiEvent
import app.mvi.event.EventDispatcherImpl
import app.mvi.event.StateCollector
import app.mvi.event.ViewEvents
import app.mvi.event.clickEvents
import app.runner.offerSafely
import com.gzdmrzdb.app.R
import com.evmedex.finance.view.camera.CameraActivity
import d.d.b.b2
import d.d.b.d3
import d.d.b.l3
import d.d.b.m2
import d.d.b.m3
import d.d.b.t2
import d.d.b.u1
import d.d.c.c_2
import d.d.d.s
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
 * Feeds CameraEvents into eventDispatcher, builds the camera screen and binds the preview and
 * frame-analysis use cases to the activity lifecycle.
 */
class CameraWidget(val lifecycleScope: LifecycleCoroutineScope) : StateCollector<CameraEvent> {
    private lateinit var cameraProvider: c_2

    private val eventDispatcher = EventDispatcherImpl<CameraEvent>()

    private val useCases: HashMap<String, l3> = HashMap()

    /**
     * Read from system resources once, on first use; used both for use-case resolution and scanner
     * geometry.
     */
    private val screenHeight by lazy { Resources.getSystem().displayMetrics.heightPixels }

    private val screenWidth by lazy { Resources.getSystem().displayMetrics.widthPixels }

    private val analysisExecutor = Executors.newSingleThreadExecutor()

    private var meteringEnabled: Boolean = false

    // Only one frame is analysed at a time
    private val mutex = Mutex()

    override val coroutineScope: CoroutineScope
        get() = eventDispatcher.coroutineScope

    override fun processEvent(event: CameraEvent) {
        eventDispatcher.processEvent(event)
    }

    override fun collectEvents(scope: CoroutineScope, events: ViewEvents<CameraEvent>) {
        eventDispatcher.collectEvents(scope, events)
    }

    fun <T> bindEvents(sender: T) where T : ViewModel, T : ViewEvents<CameraEvent> {
        eventDispatcher.bindEvents(sender)
    }

    fun sendToEvents(events: Flow<CameraEvent>) {
        eventDispatcher.sendToEvents(events)
    }

    var analyzer: (suspend (Bitmap) -> Unit)? = null

    private lateinit var cameraPreview: s

    private var camera: u1? = null

    /**
     * Returns false until cameraProvider has been assigned, because queryProvider yields null
     * before then.
     */
    fun hasFrontCamera(): Boolean {
        return queryProvider {
            it.e(b2.c)
        } ?: false
    }

    fun hasBackCamera(): Boolean {
        return queryProvider {
            it.e(b2.b)
        } ?: false
    }

    /**
     * Does nothing if cameraPreview is not yet set, since withPreview then skips the block;
     * buildLayout assigns it first.
     */
    private fun startCamera(activity: CameraActivity) {
        try {
            withPreview {
                val future = c_2.d(activity)
                future.addListener({
                    // Must be assigned before selectorOf, whose camera checks see no provider and
                    // return null until this is set.
                    cameraProvider = future.get()
                    val selector = selectorOf()
                    if (selector == null) {
                        activity.showMsg("无可用摄像头")
                    } else {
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

    fun buildLayout(
        v: _LinearLayout, dispatcher: OnBackPressedDispatcher, activity: CameraActivity
    ): _LinearLayout {
        with(v) {
            relativeLayout {
                cameraPreview {
                    cameraPreview = it
                    // Called only after cameraPreview is assigned above, otherwise startCamera
                    // would silently skip.
                    startCamera(activity)
                    produceMeteringEvents(it)
                }.lparams(width = matchParent, height = matchParent)
                threeDReader {
                    with(it) {
                        scanHeight = screenWidth * 0.8f
                        scanWidth = screenHeight * 0.6f
                        setScanY(screenHeight * 0.05f)
                        setAdjustSpeed(1500)
                        start()
                    }
                }.lparams(width = matchParent, height = matchParent)
                imageView {
                    setImageResource(R.drawable.ic_close)
                    setOnClickListener {
                        dispatcher.onBackPressed()
                    }
                    dpToPxInt(16).let {
                        setPadding(it, it, it, it)
                    }
                }.lparams(width = dpToPxInt(52), height = dpToPxInt(52))
                imageView {
                    setImageResource(R.drawable.ic_album)
                    sendToEvents(clickEvents { FormAlbum })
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

    fun onEvent(it: UiEvent) {
        when (it) {
            is ZoomEvent -> {
                // camera stays null until binding succeeds, so zoom events before then are
                // ignored.
                camera?.a()?.j(it.value)
            }
        }
    }

    private fun getPreviewUseCase(): d3 {
        // Built once and cached under its key, so a rebind reuses the same instance.
        return (useCases[USE_CASE_PREVIEW] as? d3) ?: d3.b_2().apply {
            j(getResolution())
        }.c().also {
            useCases[USE_CASE_PREVIEW] = it
        }
    }

    private fun getResolution(): Size = Size(screenWidth, screenHeight)

    private fun getImageAnalysis(): m2 {
        return (useCases[USE_CASE_IMAGE_ANALYSIS] as? m2) ?: m2.c_2().apply {
            l(getResolution())
        }.c().also {
            // The analyzer is attached only when the instance is first created, so it is never
            // registered twice.
            it.Q(analysisExecutor) { analyseFrame(it) }
            useCases[USE_CASE_IMAGE_ANALYSIS] = it
        }
    }

    private fun analyseFrame(image: t2) {
        // Each frame gets its own coroutine; frames that arrive during an analysis wait for the
        // lock instead of being dropped.
        lifecycleScope.launch(Dispatchers.Default) {
            mutex.withLock {
                try {
                    val width = image.t().width()
                    val height = image.t().height()
                    val bytes = Utils.imageToBytes(image)
                    val bitmap =
                        YuvToRgbConverter.toBitmap(
                            AppContext.get(),
                            bytes,
                            width,
                            height
                        )
                    // The bitmap is recycled as soon as analyzer returns, so analyzer must not
                    // keep a reference to it.
                    analyzer?.invoke(bitmap)
                    Utils.recycleBitmap(bitmap)
                } catch (e: Throwable) {
                    e.printStackTrace()
                } finally {
                    // Closed on success and on failure alike, so the frame is always released.
                    image.close()
                }
            }
        }
    }

    @SuppressLint("RestrictedApi", "UnsafeOptInUsageError")
    private fun bindUseCases(
        lifecycle: LifecycleOwner, preview: s, selector: b2
    ) {
        // Failures are only printed; camera then stays null.
        try {
            queryProvider {
                val previewUseCase = getPreviewUseCase()
                cameraProvider.h()
                val useCaseGroup = m3.a().run {
                    a(previewUseCase)
                    a(getImageAnalysis())
                    b()
                }
                camera = cameraProvider.a(lifecycle, selector, useCaseGroup)

                previewUseCase.Q(preview.d())

                // Initial focus point is the preview centre, e.g. a 1080x1920 preview gives (540,
                // 960).
                val point = preview.b().b(
                    preview.width / 2f, preview.height / 2f
                )
                emitState(FocusMeteringAction(point))
                emitState(TakePhoto)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Front camera is preferred over back; null when neither is reported or the provider is unset.
     */
    private fun selectorOf() = when {
        hasFrontCamera() -> b2.c
        hasBackCamera() -> b2.b
        else -> null
    }

    /**
     * Wraps one value in a flow; awaitClose keeps it open until the collector cancels.
     */
    private fun emitState(state: CameraEvent) {
        sendToEvents(channelWrapper<CameraEvent> {
            send(state)
            awaitClose { }
        })
    }

    /**
     * Returns null instead of throwing when the lateinit field is not yet initialised.
     */
    private fun <R> withPreview(block: (s) -> R): R? =
        if (::cameraPreview.isInitialized) block(cameraPreview) else null

    private fun <E : CameraEvent> produceEvents(block: suspend ProducerScope<E>.() -> Unit) {
        sendToEvents(channelWrapper(block))
    }

    private fun <R> queryProvider(query: (c_2) -> R): R? =
        if (::cameraProvider.isInitialized) query(cameraProvider) else null

    @SuppressLint("ClickableViewAccessibility")
    private fun produceMeteringEvents(preview: s) {
        produceEvents<FocusMeteringAction> {
            // Installed when the flow is collected and removed again when it closes.
            preview.setOnTouchListener { _, event ->
                if (meteringEnabled) {
                    val point = preview.b().b(event.x, event.y)
                    offerSafely(this, FocusMeteringAction(point))
                }
                // The touch is consumed only while metering is enabled; otherwise it passes on to
                // other handlers.
                meteringEnabled
            }
            awaitClose {
                preview.setOnTouchListener(null)
            }
        }
    }

    /**
     * Keys into useCases; each key holds at most one cached instance.
     */
    companion object {
        private const val USE_CASE_PREVIEW = "preview"

        private const val USE_CASE_IMAGE_ANALYSIS = "imageAnalysis"
    }
}
