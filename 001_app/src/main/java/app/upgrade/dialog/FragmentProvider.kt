/*
 * Returns the same wrapped Fragment instance on every call, as a () -> Fragment.
 */
package app.upgrade.dialog

import androidx.fragment.app.Fragment

/**
 * Fragment提供器
 */
internal class FragmentProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke() = fragment
}
