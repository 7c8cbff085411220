/*
 * Reads the value for a key; a missing key throws JSONException from getString.
 */
package app.web.jsbridge

import org.json.JSONObject

object JsonStringValueReader {
    fun read(json: JSONObject, key: String): String {
        return json.getString(key)
    }
}
