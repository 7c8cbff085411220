package app.runner

import kotlinx.coroutines.channels.SendChannel

/**
 * offers a value to the channel, returning false if the offer throws
 */
fun <T> SendChannel<T>.offerSafely(value: T): Boolean {
    // Any Throwable, such as offer throwing on a closed channel, is reported as false instead of
    // being rethrown.
    return try {
        offer(value)
    } catch (e: Throwable) {
        false
    }
}
