package app.common

import android.content.Context
import app.common.support.UserSession
import app.context.AppContext
import app.log.Logger

/**
 * Start-up work that depends on the signed-in user; updateToken runs it again after each token
 * change, so what it sets up sees the token now stored.
 */
object AppInitializer {
    fun init(context: Context) {
        // AppContext is set first so the later start-up steps can use it.
        AppContext.init(context)
        // Logs only whether a token is stored, never its value.
        Logger.debug("session token ${if (UserSession.accessToken.isEmpty()) "cleared" else "set"}", tag = "AppInitializer")
    }
}
