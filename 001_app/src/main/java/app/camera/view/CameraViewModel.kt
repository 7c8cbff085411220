/*
 * Handles camera-screen events in coroutines launched on viewModelScope. A focus event builds a
 * CameraX FocusMeteringAction for the point and emits it to the view as a FocusRequest effect. An
 * album event opens a picker, decodes the chosen image into a Bitmap on the IO dispatcher and runs
 * QR decoding on it. A non-empty result goes back in a FinishEffect, and failures are reported
 * through postText.
 */
package app.camera.view

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.MeteringPoint
import androidx.lifecycle.viewModelScope
import app.helper.FileSelectHelper
import app.helper.FinishEffect
import app.helper.Utils
import app.helper.readFileItem
import app.mvi.event.EventProcessor
import app.mvi.web.BaseViewModel
import app.util.qr.QrDecoder
import com.google.zxing.NotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStream

class CameraViewModel : BaseViewModel<CameraState>(CameraState), EventProcessor<CameraEvent> {

    @SuppressLint("RestrictedApi")
    override fun process(event: CameraEvent) {
        // Each event gets its own coroutine, so a focus request and an album pick can run at the
        // same time; TakePhoto falls to the empty branch and does nothing here.
        viewModelScope.launch {
            when (event) {
                is CameraEvent.FocusMeteringAction -> {
                    startFocusAndMetering(event.point)
                }
                is CameraEvent.FromAlbum -> {
                    pickFromAlbum()
                }
                else -> {
                }
            }
        }
    }

    private suspend fun pickFromAlbum() {
        FileSelectHelper.chooseImageOrVideo(true, 1, "Upload") { fromAlbum, selects ->
            if (fromAlbum) {
                withContext(Dispatchers.IO) {
                    selects
                        ?.takeIf {
                            it.isNotEmpty()
                        }
                        ?.also { list ->
                            // Read the first selected item, either as a stream or as a file path
                            val item = list[0].readFileItem()
                            // An InputStream raw is closed by use once decoding ends, while a
                            // String raw is decoded as a file path.
                            if (item.isSuccess && item.raw is InputStream) {
                                item.value = item.raw.use {
                                    BitmapFactory.decodeStream(it)
                                }
                            }
                            if (item.isSuccess && item.raw is String) {
                                item.value = BitmapFactory.decodeFile(item.raw)
                            }
                            item.error?.let {
                                postText(it.message ?: "读取文件失败")
                            }
                            (item.value as Bitmap?)?.let {
                                singleAnalyzer(it)
                            }
                        }
                        ?: postText("获取图片失败")
                }
            } else {
                postText("获取图片失败")
            }
        }
    }

    /**
     * For a decode of "abc" the Bundle gets result="abc", a FinishEffect is emitted and "abc" is
     * returned; an empty decode returns null and emits nothing.
     */
    suspend fun onAnalyzer(bitmap: Bitmap): String? = QrDecoder
        .decode(bitmap)
        .takeIf {
            it.isNotEmpty()
        }
        ?.let {
            val bundle = Bundle()
            bundle.putString("result", it)
            setViewEffect(FinishEffect(bundle))
            it
        }


    /**
     * Any exception from decoding becomes a failed Result; a zxing NotFoundException means no code
     * was found and gets its own text.
     */
    suspend fun singleAnalyzer(bitmap: Bitmap) = runCatching {
        onAnalyzer(bitmap)
    }.onFailure {
        if(it is NotFoundException){
            postText("未发现二维码")
        } else {
            postText("解码失败:${it.message}")
        }
    }

    private suspend fun startFocusAndMetering(point: MeteringPoint) {
        // The block builds the action, emits it as a FocusRequest and returns that effect.
        Utils.delay(1000){
            val action = FocusMeteringAction.Builder(point).build()
            val effect = FocusRequest(action)
            setViewEffect(effect)
            effect
        }
    }
}
