/*
 * Supplies the host activity's default view model factory, looked up through the fragment.
 */
package app.iso.gk.ui.mainnavigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class FirstActivityFactoryProvider(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    /**
     * Read on each call, so an unattached fragment makes requireActivity throw.
     */
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
