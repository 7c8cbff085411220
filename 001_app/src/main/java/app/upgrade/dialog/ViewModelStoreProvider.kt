package app.upgrade.dialog

/**
 * ViewModelStore提供函数
 */
internal class ViewModelStoreProvider(private val provider: () -> androidx.lifecycle.ViewModelStoreOwner) : () -> androidx.lifecycle.ViewModelStore {
    /**
     * Calls provider on each invocation, so the owner is resolved lazily.
     */
    override fun invoke() = provider().viewModelStore
}
