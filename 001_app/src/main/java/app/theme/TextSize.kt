package app.theme

/** The app's text sizes, in sp. */
object TextSize {
    /**
     * These are const, so their values are copied into every use when compiled.
     */
    const val title = 16f
    const val label = 14f
    const val progressLabel = 12f
    const val button = 16f
}

typealias AppTextSizes = TextSize
