package app.common.support

import android.content.Context
import app.context.AppContext

object UserSession {

    /**
     * The token the page last stored, read afresh on each call: appended to page URLs and sent with
     * RequiresAuth calls. Read from the "prefs" file under "token", where PreferenceProperty keeps it.
     */
    val accessToken2: String?
        get() = AppContext.application.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("token", null)
}
