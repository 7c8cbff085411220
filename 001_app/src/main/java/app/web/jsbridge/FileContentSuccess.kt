/*
 * Passes the Base64 file content to the callback as a success.
 */
package app.web.jsbridge

fun fileContentSuccess(callback: (Boolean, String) -> Unit, content: String) {
    callback.invoke(true, content)
}
