/*
 * Reports a failed file read to the callback with no content.
 */
package app.web.jsbridge

fun fileContentFailure(callback: (Boolean, String) -> Unit) {
    callback.invoke(false, "")
}
