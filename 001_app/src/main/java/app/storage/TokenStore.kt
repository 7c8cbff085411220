package app.storage

import android.content.Context
import app.context.AppContext
import java.io.IOException

/**
 * The signed-in user's token, kept in the shared "prefs" file.
 */
object TokenStore {
    val token = StoredString("token")

    class StoredString(private val key: String) {
        // Looked up on every access, so AppContext.application must be set before the first read.
        private val preferences get() = AppContext.application.getSharedPreferences("prefs", Context.MODE_PRIVATE)

        fun value(): String? = preferences.getString(key, null)

        /** Writes to disk before returning; null removes the value. Throws when the write fails. */
        fun setValue(value: String?) {
            // commit() writes synchronously; false means the change did not reach disk.
            if (!preferences.edit().putString(key, value).commit()) {
                throw IOException("could not store $key")
            }
        }
    }
}
