package app.web.jsbridge

import android.graphics.BitmapFactory
import app.http.HttpHelper
import app.util.qr.QrDecoder
import com.google.zxing.ReaderException

/**
 * url must be a String, or the cast throws. The callback gets (true, null) when the picture has no
 * QR code, and (false, null) when there is no body.
 */
suspend fun qrCodeDecodeCoroutine(url: Any?, callback: suspend (Boolean, String?) -> Unit) {
    val response = HttpHelper.newRequest(url as String).await()
    val bytes = response.body?.bytes()
    if (bytes != null) {
        // content that is no picture (an error page) fails the call
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return callback(false, null)
        // null when the picture holds no QR code
        val data = try { QrDecoder.decode(bitmap) } catch (e: ReaderException) { null }
        // The bitmap is freed before the callback because nothing uses it afterwards.
        bitmap.recycle()
        callback(true, data)
    } else {
        callback(false, null)
    }
}
