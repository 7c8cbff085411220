package app.common.support

import app.storage.TokenStore

/**
 * The signed-in user as the pages see it.
 */
object UserSession {
    /** The token TokenStore keeps, or "" before the page has given one. */
    val accessToken: String
        get() = TokenStore.token.value().orEmpty()
}
