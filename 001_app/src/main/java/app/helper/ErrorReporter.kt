package app.helper

import app.log.Logger

/**
 * Reports the outcome of a check named by tag: an error is logged as one, and either outcome is
 * posted through EventHelper.
 */
object ErrorReporter {
    fun showError(isError: Boolean, tag: String) {
        if (isError) {
            Logger.error("$tag reports an error", tag = tag)
        }
        // The posted message is the Boolean itself, under the same tag.
        EventHelper.post(isError, tag)
    }
}
