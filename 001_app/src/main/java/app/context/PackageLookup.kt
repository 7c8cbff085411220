package app.context

/** Looks up installed packages by name. */
object PackageLookup {
    /** The Linux user id the package runs under. */
    fun idOf(packageName: String): Int = AppContext.application.packageManager.getApplicationInfo(packageName, 0).uid
}
