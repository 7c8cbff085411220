/*
 * Adapts a JSONObject result to the bridge's (Boolean, String) callback by converting it to a
 * string.
 */
package app.web.jsbridge

import org.json.JSONObject

class ResultDeliveryCallback(
    private val callback: (Boolean, String) -> Unit,
) {
    fun deliver(success: Boolean, result: JSONObject) {
        callback(success, result.toString())
    }
}
