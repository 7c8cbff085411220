package app.result.view

/** Told when a fragment's visibility toggles. */
fun interface VisibilityCallback {
    /**
     * A fun interface, so a lambda can be passed wherever a VisibilityCallback is expected.
     */
    fun onToggle(visible: Boolean)
}
