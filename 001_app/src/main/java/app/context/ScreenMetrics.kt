package app.context

/** The screen's size in pixels, read from the application's display metrics. */
object ScreenMetrics {
    val instance: ScreenMetrics get() = this

    val screenWidth: Int
        /**
         * JvmName keeps these getters from clashing with getScreenWidth and getScreenHeight below.
         */
        @JvmName("screenWidthPx") get() = AppContext.application.resources.displayMetrics.widthPixels

    val screenHeight: Int
        @JvmName("screenHeightPx") get() = AppContext.application.resources.displayMetrics.heightPixels

    val width: Int get() = screenWidth

    val height: Int get() = screenHeight

    fun getScreenWidth(): Int = screenWidth

    fun getScreenHeight(): Int = screenHeight
}
