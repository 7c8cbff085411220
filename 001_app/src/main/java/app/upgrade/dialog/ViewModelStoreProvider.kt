/*
 * Calls provider on each invocation to resolve the owner, then returns that owner's
 * ViewModelStore.
 */
package app.upgrade.dialog

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * ViewModelStore提供函数
 */
internal class ViewModelStoreProvider(private val provider: () -> ViewModelStoreOwner) : () -> ViewModelStore {
    override fun invoke() = provider().viewModelStore
}
