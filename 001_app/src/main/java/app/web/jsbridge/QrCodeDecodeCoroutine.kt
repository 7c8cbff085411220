package app.web.jsbridge

import android.graphics.BitmapFactory
import app.http.HttpHelper
import app.util.qr.QrDecoder
import com.google.zxing.ReaderException

suspend fun qrCodeDecodeCoroutine(content: Any?, callback: suspend (Boolean, String?) -> Unit) {
    val res = HttpHelper.newRequest(content as String).await()
    val result = res.body?.bytes()
    if (result != null) {
        // content that is no picture (an error page) fails the call
        val bm = BitmapFactory.decodeByteArray(result, 0, result.size) ?: return callback(false, null)
        // null when the picture holds no QR code
        val data = try { QrDecoder.decode(bm) } catch (e: ReaderException) { null }
        bm.recycle()
        callback(true, data)
    } else {
        callback(false, null)
    }
}
