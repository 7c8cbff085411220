package app.upgrade.dialog

/**
 * ViewModel工厂提供函数
 */
internal class ViewModelFactoryProvider(private val state: UpgradeState) : () -> androidx.lifecycle.ViewModelProvider.Factory {
    /**
     * Builds a new factory on each call, each wrapping the same initial state.
     */
    override fun invoke() = ViewModelFactory(state)
}
