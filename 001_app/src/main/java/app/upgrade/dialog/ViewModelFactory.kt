package app.upgrade.dialog

/**
 * 自定义ViewModel工厂
 */
internal class ViewModelFactory(private val state: UpgradeState) : androidx.lifecycle.ViewModelProvider.Factory {
    /**
     * Returns AppUpgradeViewModel for any requested class; the cast is unchecked.
     */
    override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return AppUpgradeViewModel(state) as T
    }
}
