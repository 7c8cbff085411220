package app.webview.client

/** The string itself, or null when it is blank. */
internal fun String.notBlank(): String? = takeIf { it.isNotBlank() }
