/*
 * Passes a location JSON object to the callback as a successful string.
 */
package app.web.jsbridge

import org.json.JSONObject

suspend fun locationResultCoroutine(callback: (Boolean, String) -> Unit, json: JSONObject) {
    callback(true, json.toString())
}
