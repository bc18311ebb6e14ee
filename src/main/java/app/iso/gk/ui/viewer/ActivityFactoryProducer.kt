/*
 * Returns the host activity's default ViewModel factory, read anew on each call from the
 * fragment's current activity.
 */
package app.iso.gk.ui.viewer

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

private class ActivityFactoryProducer(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
