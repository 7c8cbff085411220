/*
 * Draws an animated scan line on a transparent SurfaceView that sits above the views beneath it. A
 * Handler message starts each frame, and the frame is drawn on a single background executor. When
 * a frame succeeds, drawFrame queues the next message 20 ms later. ScanState holds the geometry,
 * bitmap and motion that the setters and the draw thread share. The atomic state controls
 * scheduling: start sets it to drawing, surface destruction pauses it, surface creation resumes
 * only a pause, and detaching stops it for good and shuts the executor.
 */
package app.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.RectF
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import app.context.AppContext
import com.gzdmrzdb.app.R
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 扫描线覆盖层
 * 用于在相机预览上层显示动态扫描框
 */
class ScanLineView : SurfaceView, SurfaceHolder.Callback {

    /**
     * All drawing runs on this one background thread, one frame at a time, until the view leaves
     * its window.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Bound to the looper of the thread that builds the view. Each message only hands a frame to
     * the executor, so no drawing happens on that thread.
     */
    private val handler = RedrawHandler(RedrawTask())
    private val scanState = ScanState()
    // 0：未启动（或已移出窗口），1：绘制中，2：Surface 销毁后暂停
    private val state = AtomicInteger(0)

    /**
     * Registers the surface callbacks, then makes the surface translucent and orders it on top so
     * the camera preview shows through the cleared pixels.
     */
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        holder.addCallback(this)
        // 关键属性：设置为透明并置于顶层
        holder.setFormat(PixelFormat.TRANSLUCENT)
        setZOrderOnTop(true)
    }

    // 将外部的设置直接转发到内部的 ScanState
    fun setScanY(value: Float) {
        // Takes effect only the next time updateRects runs, and drawFrame runs it only when the
        // canvas size changes. The same holds for width and height.
        scanState.lineOffset = value
    }

    fun setScanWidth(value: Float) {
        scanState.scanWidth = value
    }

    fun setScanHeight(value: Float) {
        scanState.scanHeight = value
    }

    /**
     * 按给定时长（毫秒）走完扫描高度来计算每帧（20ms）的移动距离
     */
    fun adjustSpeed(delay: Long) {
        // Set scanHeight first. For example, height 600 and delay 3000 give 20 * 600 / 3000 = 4 px
        // a frame. A height of 0 gives speed 0, so the line stays still.
        scanState.speed = (20 * scanState.scanHeight / delay).toInt()
        // Replaces any queued redraw with one half a second out, and only while drawing.
        scheduleDraw(500)
    }

    fun start() {
        state.set(1)
        scheduleDraw(0)
    }

    private fun scheduleDraw(delay: Long) {
        // Clears the pending message first, so at most one redraw is ever queued.
        handler.removeMessages(0)
        if (state.get() == 1) {
            if (delay <= 0) {
                handler.sendEmptyMessage(0)
            } else {
                handler.sendEmptyMessageDelayed(0, delay)
            }
        }
    }

    private fun drawFrame() {
        // A null canvas means the surface cannot be drawn yet, so the else branch retries after
        // 500 ms.
        val canvas = holder.lockCanvas()
        if (canvas != null) {
            try {
                // 更新视图尺寸和计算后的位置
                if (canvas.width != scanState.viewWidth || canvas.height != scanState.viewHeight) {
                    scanState.viewWidth = canvas.width
                    scanState.viewHeight = canvas.height
                    scanState.updateRects()
                }
                // 清除画布
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                // 计算扫描线当前绘制区域
                val drawRect = scanState.destRect
                val rectHeight = drawRect.height()
                // 扫描垂直偏移
                drawRect.top = scanState.bounds.top + scanState.scanY
                drawRect.bottom = drawRect.top + rectHeight

                // 绘制扫描线本身
                canvas.drawBitmap(scanState.scanBitmap, null, drawRect, scanState.paint)

                // 更新扫描线位置
                scanState.scanY += scanState.direction * scanState.speed

                // When the line passes the bottom, scanY resets to 0 and direction becomes -1. On
                // the next frame scanY becomes -speed, which is below 0, so it resets again and
                // direction returns to +1. The line restarts from the top and does not sweep back
                // up.
                if (drawRect.bottom > scanState.bounds.bottom || scanState.scanY < 0) {
                    scanState.scanY = 0F
                    // 反转扫描方向
                    scanState.direction *= -1
                }
                // 20ms 后绘制下一帧
                scheduleDraw(20)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // A separate try, so the locked canvas is still posted when drawing threw.
            try {
                holder.unlockCanvasAndPost(canvas)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        } else {
            scheduleDraw(500)
        }
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {
        scheduleDraw(500)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Only a view paused by surfaceDestroyed resumes. A view never started, or already
        // detached, stays idle.
        if (state.get() == 2) {
            start()
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // compareAndSet leaves state 0 unchanged, so destroying the surface never turns an idle
        // view into a paused one.
        state.compareAndSet(1, 2)
        handler.removeCallbacksAndMessages(null)
        // Waits for a frame in progress, so nothing draws on the surface once this returns.
        executor.submit {}.get()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The view is discarded: no redraw is handed off any more, and its draw thread ends.
        state.set(0)
        executor.shutdown()
    }

    /**
     * Checks the state again on the handler thread, since it may have changed after the message
     * was queued.
     */
    private inner class RedrawTask : () -> Unit {
        override fun invoke() {
            if (state.get() == 1) {
                executor.execute {
                    drawFrame()
                }
            }
        }
    }

    private class RedrawHandler(private val callback: () -> Unit) : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            callback()
        }

    }

    /**
     * Plain mutable fields read and written by both the caller's thread and the draw thread.
     */
    class ScanState {
        var scanWidth = 0F
        var scanHeight = 0F
        var viewWidth = 0
        var viewHeight = 0
        var scanY = 0F
        var lineOffset = 0F
        var direction = 1
        var speed = 10
        private val paintFactory = PaintFactory
        val scanBitmap: Bitmap by lazy(ScanBitmapLoader)
        val paint = paintFactory(PaintConfigurer)
        val bounds = RectF()
        val destRect = RectF()

        /**
         * Example: a 1080x1920 view with a 600x600 scan area and offset 0 gives bounds 240,660 to
         * 840,1260. An offset of 100 raises the top to 560 and the bottom to 560 + 600 - 100 =
         * 1060. destRect keeps the bitmap's aspect ratio across the bounds' width.
         */
        fun updateRects() {
            bounds.left = (viewWidth - scanWidth) / 2
            bounds.top = (viewHeight - scanHeight) / 2 - lineOffset
            bounds.right = bounds.left + scanWidth
            bounds.bottom = bounds.top + scanHeight - lineOffset
            destRect.left = bounds.left
            destRect.right = bounds.right
            destRect.top = bounds.top
            destRect.bottom =
                bounds.top + (bounds.width() * (scanBitmap.height * 1F / scanBitmap.width))
        }

        /**
         * Creates an anti-aliased Paint and then applies the given configuration to it.
         */
        object PaintFactory : (((Paint) -> Unit) -> Paint) {
            override fun invoke(configure: (Paint) -> Unit): Paint {
                val paint = Paint()
                paint.isAntiAlias = true
                configure(paint)
                return paint
            }
        }
        object ScanBitmapLoader : () -> Bitmap {
            override fun invoke(): Bitmap = BitmapFactory.decodeResource(
                AppContext.getApplication().resources,
                R.drawable.ic_scan_line
            )

        }
        /**
         * Leaves the paint exactly as PaintFactory made it.
         */
        object PaintConfigurer : (Paint) -> Unit {
            override fun invoke(paint: Paint) {
            }
        }
    }
}
