/*
 * Lets a ViewModelProvider create an AppUpgradeViewModel seeded with the given UpgradeState.
 */
package app.upgrade.dialog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * 自定义ViewModel工厂
 */
internal class ViewModelFactory(private val state: UpgradeState) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored, so every request yields AppUpgradeViewModel regardless of the type
     * asked for.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return AppUpgradeViewModel(state) as T
    }
}
