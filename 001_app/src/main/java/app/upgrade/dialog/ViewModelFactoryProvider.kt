/*
 * Creates a new ViewModelFactory for the held UpgradeState each time it is invoked.
 */
package app.upgrade.dialog

import androidx.lifecycle.ViewModelProvider

/**
 * ViewModel工厂提供函数
 */
internal class ViewModelFactoryProvider(private val state: UpgradeState) : () -> ViewModelProvider.Factory {
    override fun invoke() = ViewModelFactory(state)
}
