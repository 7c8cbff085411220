/*
 * Returns a string field; getString throws JSONException when the key is missing.
 */
package app.web.jsbridge

import org.json.JSONObject

object JsonStringFieldReader {
    fun read(json: JSONObject, key: String): String {
        return json.getString(key)
    }
}
