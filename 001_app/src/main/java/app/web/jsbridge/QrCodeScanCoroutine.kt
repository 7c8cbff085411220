/*
 * Requests camera permission, then opens the "scan" route for a result and reports its "result"
 * extra as success. Denied permission only shows a toast and skips the callback; a failed or empty
 * scan reports false.
 */
package app.web.jsbridge

import android.content.Intent
import app.deeplink.Navigator
import app.client.main.support.CameraPermission
import app.system.ToastUtils

suspend fun qrCodeScanCoroutine(callback: suspend (Boolean, String?) -> Unit) {
    CameraPermission.withActivity {
        val ok = CameraPermission.requestCamera(this)
        if (!ok) {
            ToastUtils.showToast("获取相机权限失败")
            return@withActivity
        }
        val intent =
            Navigator.resolve("scan").startForResult(this).takeIf { it.isSuccess }?.value
        intent?.extras?.getString("result")?.let { qrcodeData ->
            callback(true, qrcodeData)
        } ?: callback(false, "识别失败")
    }
}
