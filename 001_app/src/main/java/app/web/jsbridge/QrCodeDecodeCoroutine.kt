package app.web.jsbridge

import android.graphics.BitmapFactory
import app.base.http.Http.HttpHelper
import app.base.util.image.BitmapUtil

suspend fun qrCodeDecodeCoroutine(content: Any?, callback: suspend (Boolean, String?) -> Unit) {
    val res = HttpHelper.newRequest(content as String).await()
    val result = res.body?.bytes()
    if (result != null) {
        val bm = BitmapFactory.decodeByteArray(result, 0, result.size)
        val data = BitmapUtil.encode(bm)
        bm.recycle()
        callback(true, data)
    } else {
        callback(false, null)
    }
}
