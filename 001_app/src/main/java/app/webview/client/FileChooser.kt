/*
 * Describes a page's file request as two steps: an intent to launch, and a way to turn the
 * activity result back into URIs. A FileChooser decides how that intent gets launched. A handler
 * calls createIntent, starts the intent, then passes the returned resultCode and intent to
 * parseResult and hands the URIs to the page's callback. ParamsChooserRequest defers both steps to
 * the engine's FileChooserParams. AcceptTypeChooserRequest builds its own content chooser from a
 * MIME type and can add a camera option.
 */
package app.webview.client

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.context.AppContext
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import java.io.File

/**
 * 处理 WEB 端发起的文件选择请求
 */
interface FileChooser {

    /**
     * @param request
     * @param callback 接收选择的结果
     * @return true to handle this request
     */
    fun handleFileChooser(request: FileChooserRequest, callback: ValueCallback<Array<Uri>>): Boolean


    /**
     * 文件选择结果的通用接口
     */
    interface FileChooserRequest {
        fun parseResult(resultCode: Int, intent: Intent): Array<Uri>?

        fun createIntent(): Intent

        /**
         * Returning null makes AcceptTypeChooserRequest pick its default title from the MIME type;
         * an implementation can override this to supply its own title.
         */
        fun hintText(): CharSequence? = null
    }

    class ParamsChooserRequest(val params: WebChromeClient.FileChooserParams) : FileChooserRequest {
        override fun parseResult(resultCode: Int, intent: Intent): Array<Uri>? {
            return WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
        }

        override fun createIntent(): Intent {
            return params.createIntent()
        }
    }

    /**
     * 按 acceptType 发起文件选择，可附带拍照
     */
    class AcceptTypeChooserRequest(val acceptType: String, val capture: Boolean) : FileChooserRequest {
        override fun parseResult(resultCode: Int, intent: Intent): Array<Uri>? {
            // Only RESULT_OK with a data URI yields a result, as a one-element array; a cancel, or
            // an OK result without data, gives null.
            return if (resultCode != Activity.RESULT_OK) {
                null
            } else intent.data?.let { arrayOf(it) }
        }

        override fun createIntent(): Intent {
            val acceptType = resolveAcceptType()
            // The prefix check ignores case, so "IMAGE/png" also gets the image title and the
            // camera option.
            val takePhoto = acceptType.startsWith("image/", true)
            val selectAny = acceptType.endsWith("*/")
            val chooseIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = acceptType
            }
            val hint = hintText() ?: when {
                takePhoto -> "图片选择"
                else -> "文件选择"
            }
            val intent = Intent.createChooser(chooseIntent, hint)
            if (isCaptureEnabled()
                && (takePhoto || selectAny)
            ) {
                // 添加摄像头拍摄功能
                val context = AppContext.getApplication()
                // System.nanoTime gives each capture its own file name under
                // externalCacheDir/capture, and mkdirs creates that folder before the camera
                // writes to it.
                val imgUri = File(context.externalCacheDir, "capture/img_${System.nanoTime()}" + ".jpg").let { img ->
                    img.parentFile?.mkdirs()
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        Uri.fromFile(img)
                    } else {
                        FileProvider.getUriForFile(context, context.packageName, img)
                    }
                }
                val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, imgUri)
                }
                // EXTRA_INITIAL_INTENTS lists the camera intent next to the content pickers in the
                // chooser.
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))
            }
            return intent
        }

        fun resolveAcceptType(): String {
            return acceptType.notBlank() ?: "*/*"
        }

        fun isCaptureEnabled(): Boolean {
            return capture
        }
    }
}
