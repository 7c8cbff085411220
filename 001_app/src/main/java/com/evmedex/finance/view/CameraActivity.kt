/*
 * A full-screen back-camera capture screen. The companion's suspend startForResult first asks for
 * the camera and storage permissions. It then launches this activity with a "type" extra and waits
 * for its result. onCreate binds a CameraX preview and ImageCapture to the activity lifecycle once
 * the camera provider is ready. It also lays a frame image chosen by type, a close button and a
 * shutter button over the preview. The shutter saves a JPEG to MediaStore and returns its Uri
 * under "uri". startForResult then queries that Uri on the IO dispatcher and turns it into at most
 * one FileItem.
 */
package com.evmedex.finance.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Size
import android.view.Gravity
import android.view.ViewManager
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraXConfig
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.contentValuesOf
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import app.common.support.MimeUtils
import app.config.AppConfig
import app.context.AppContext
import app.context.ScreenMetrics
import app.deeplink.Navigator
import app.draw.dip
import app.draw.dp
import app.draw.DateFormats.formatDate
import app.drawable.stateListDrawable
import app.helper.FileItem
import app.helper.FileUploadHelper
import app.helper.getParcelableCompat
import app.lifecycle.PermissionManager
import com.gzdmrzdb.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.imageView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.matchParent

class CameraActivity : AppCompatActivity(), CameraXConfig.Provider {

    /**
     * CameraActivity 启动结果协议辅助
     */
    companion object {

        /**
         * Maps a type to its frame overlay drawable. A type that is not a key here, including the
         * default "none", gets no overlay because getIconResource returns -1.
         */
        private val iconResources = mapOf(
            "idCardPerson" to R.drawable.idcardperson,
            "idCardEmblem" to R.drawable.idcardemblem,
            "car" to R.drawable.car,
            "driving" to R.drawable.driving
        )

        // 取景提示文案
        private val hintMessages = mapOf(
            "idCardPerson" to "请将身份证置于取景框内",
            "idCardEmblem" to "请将身份证置于取景框内",
            "car" to "请将车辆置于取景框内",
            "driving" to "请将车证置于取景框内"
        )

        // 获取图标资源ID，不存在时返回 -1
        private fun getIconResource(type: String?): Int = iconResources[type] ?: -1

        /**
         * 启动 CameraActivity
         *
         * @param type 启动类型ID
         */
        suspend fun startForResult(activity: FragmentActivity, type: String?, tag: String? = "Upload"): List<FileItem> {
            // Stays empty unless permissions are granted, the launch succeeds, a "uri" extra is
            // present and the query yields a cursor, so callers must handle an empty list.
            val result = arrayListOf<FileItem>()
            val availablePermission = PermissionManager.coRequestAllPermissions(activity,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            // If either permission is refused, the camera screen is never launched.
            if (!availablePermission) return result
            Navigator.forClass(CameraActivity::class)
                .put("type", type ?: "none")
                .startForResult(activity).also {
                    // The also block is inline, so this return leaves startForResult itself. A
                    // cancelled or failed launch yields the empty list.
                    if (!it.isSuccess) return result
                }
                .value?.extras?.let { bundle ->
                    bundle.getParcelableCompat("uri", Uri::class.java)?.let { uri ->
                        withContext(Dispatchers.IO) {
                            val contentResolver = AppContext.application.contentResolver
                            val projection = arrayOf(
                                MediaStore.Images.Media.MIME_TYPE,
                                MediaStore.Images.Media.SIZE,
                                MediaStore.Images.Media.DISPLAY_NAME
                            )
                            // A null cursor adds nothing. use closes the cursor even if reading a
                            // column throws.
                            contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                                cursor.moveToFirst()
                                val mimeTypeColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)
                                val mimeType = (if (mimeTypeColumnIndex != -1) cursor.getString(mimeTypeColumnIndex) else null) ?: "*/*"
                                val sizeColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE)
                                // Size is 0 when the provider exposes no SIZE column.
                                val size = if (sizeColumnIndex != -1) cursor.getLong(sizeColumnIndex) else 0L
                                val file = FileItem(uri = uri, mimeType = mimeType, size = size, tag = tag)
                                file.extension = MimeUtils.extensionForMimeType(mimeType)
                                // Computed up front but used only when DISPLAY_NAME is absent. It
                                // comes from the Uri string with any query part stripped.
                                val fallbackName = FileUploadHelper.getPathWithoutQuery(file.getUriString())
                                val nameColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
                                file.name = if (nameColumnIndex != -1) cursor.getString(nameColumnIndex) else fallbackName
                                result.add(file)
                            }
                        }
                    }
                }
            return result
        }
    }

    /**
     * Read from the launch intent in onCreate; defaults to "none".
     */
    private lateinit var type: String
    /**
     * Assigned only inside the camera provider listener, which is why takePicture checks
     * isInitialized first.
     */
    private lateinit var imageCapture: ImageCapture

    /**
     * Supplies CameraX with its default Camera2-based implementation.
     */
    override fun getCameraXConfig(): CameraXConfig {
        return Camera2Config.defaultConfig() // 指定使用 Camera2
    }

    // 创建 CameraX 预览视图并添加到父布局
    fun ViewManager.createPreviewView(init: PreviewView.() -> Unit): PreviewView {
        // Follows Anko's view-building pattern: it wraps the context, runs init on the new view
        // before adding it, then attaches it to the receiver layout.
        val context = AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), -1)
        val previewView = PreviewView(context)
        previewView.init()
        AnkoInternals.addView(this, previewView)
        return previewView
    }

    // 拍照并保存到相册
    private fun takePicture() {
        // Before the camera provider's listener has run there is nothing to capture with.
        if (!::imageCapture.isInitialized) return
        // 1. 创建时间戳，用于生成文件名
        val datetime = formatDate(System.currentTimeMillis())

        // 2. 设置 ContentValues
        val contentValues = contentValuesOf(
            MediaStore.MediaColumns.DISPLAY_NAME to "${datetime}.jpg",
            MediaStore.MediaColumns.MIME_TYPE to "image/jpeg"
        )

        // 3. 特定版本配置：对于 Android 10 及以上，需要设置保存路径
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // RELATIVE_PATH exists only from API 29, which is what "> P" selects. Older devices
            // save to MediaStore's default location.
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CameraX-Image")
        }

        // 4. 构建 output 文件
        val outputOptions = ImageCapture.OutputFileOptions.Builder(
            contentResolver,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues)
            .build()

        // 5. 开始拍照
        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageSavedCallback {
            // The activity stays open on failure, so the user can press the shutter again.
            override fun onError(error: ImageCaptureException) {
                Toast.makeText(this@CameraActivity, "拍照失败，请重试", Toast.LENGTH_SHORT).show()
            }

            // The "uri" key must match the key that startForResult reads back. Finishing with
            // RESULT_OK is what lets the caller's success check pass.
            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                val resultIntent = Intent()
                val bundle = Bundle()
                bundle.putParcelable("uri", output.savedUri)
                resultIntent.putExtras(bundle)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 处理启动类型
        type = intent.getStringExtra("type") ?: "none"
        frameLayout {
            // FrameLayout 用作主布局，以便更容易实现层叠效果。也可用其它布局实现
            backgroundColor = AppConfig.Colors.white // 可选设置背景颜色

            // CameraX预览视图
            createPreviewView {
                // Inside init, this is the PreviewView. The listener runs on the main thread once
                // the provider future completes.
                val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
                cameraProviderFuture.addListener({
                    val cameraProvider = cameraProviderFuture.get()
                    // The preview targets the screen's width × height as reported by
                    // ScreenMetrics.
                    val previewSize = ScreenMetrics.instance.let { Size(it.width, it.height) }
                    val preview = Preview.Builder().apply {
                        setTargetResolution(previewSize)
                    }.build()
                    imageCapture = ImageCapture.Builder().build()
                    val cameraSelector = CameraSelector.Builder().apply {
                        requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    }.build()
                    // Clears any earlier bindings so a rerun of this listener does not leave use
                    // cases bound twice.
                    cameraProvider.unbindAll() // 解绑所有用例，清理资源
                    // Binding to the activity lifecycle opens and closes the back camera together
                    // with the activity.
                    cameraProvider.bindToLifecycle(this@CameraActivity, cameraSelector, preview, imageCapture)
                    preview.setSurfaceProvider(this.surfaceProvider)
                }, ContextCompat.getMainExecutor(context))
            }.lparams(width = matchParent, height = matchParent)

            // 取景框图标
            getIconResource(type).takeIf { it != -1 }?.run {
                // Added after the preview, so inside the FrameLayout it draws on top of the camera
                // feed.
                imageView {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // this@run is the drawable id returned by getIconResource.
                    setImageResource(this@run)
                }.lparams(width = matchParent, height = matchParent)
            }

            // 关闭按钮
            imageView {
                setImageResource(R.drawable.ic_close)
                // 设置关闭按钮的点击事件
                setOnClickListener {
                    // Leaves through back navigation without calling setResult, so the caller
                    // receives RESULT_CANCELED.
                    this@CameraActivity.onBackPressedDispatcher.onBackPressed()
                }
                // 通过 setPadding 或者 padding 扩大可点击区域:
                val padding = 16.dp()
                // 16dp of padding inside the 52dp box enlarges the touch area without enlarging
                // the icon.
                setPadding(padding, padding, padding, padding)
            }.lparams(width = 52.dp(), height = 52.dp())

            // 拍照按钮
            imageButton {
                setImageDrawable(stateListDrawable {
                    val clickButtonImage = ResourcesCompat.getDrawable(resources, R.drawable.camera_click, null)
                    // Throws if the drawable cannot be loaded. The pressed state is added before
                    // the default state.
                    addPressedState(clickButtonImage!!)
                    val defaultButtonImage = ResourcesCompat.getDrawable(resources, R.drawable.camera, null)
                    addDefaultState(defaultButtonImage!!)
                })
                backgroundColorResource = android.R.color.transparent
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setOnClickListener {
                    takePicture()
                }
            }.lparams(width = 75.dip(), height = 75.dip()) {
                // Centres the shutter horizontally, 10dip above the bottom edge.
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                bottomMargin = 10.dip()
            }
        }
    }

}
