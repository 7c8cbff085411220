package app.client.core.theme

import app.theme.TextSize

/** The text sizes dialogs use, in sp. */
object TextTheme {
    /**
     * The sizes are read from TextSize on every call rather than kept here.
     */
    fun titleTextSize(): Float = TextSize.title

    fun loadingTextSize(): Float = TextSize.label
}
