package app.common

import org.json.JSONObject

/**
 * The strings of the array under [name]; null when [name] holds no array.
 */
fun JSONObject.optStringList(name: String): List<String>? {
    val array = optJSONArray(name) ?: return null
    // An empty array gives an empty list, not null.
    return List(array.length()) { array.optString(it) }
}
