/*
 * Builds a JSON object with the version code, the manufacturer plus the model, and the device id,
 * then hands it to the callback as a success.
 */
package app.web.jsbridge

import android.os.Build
import app.device.DeviceIdentity
import app.context.BuildFlags
import org.json.JSONObject

object DeviceInfoPlugin {
    fun collectDeviceInfo(callback: (Boolean, String) -> Unit) {
        val info = JSONObject().apply {
            put("versionCode", BuildFlags.versionCode)
            put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("deviceId", DeviceIdentity.deviceId())
        }
        callback(true, info.toString())
    }
}
