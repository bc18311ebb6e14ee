/*
 * Returns the host activity's ViewModelStore, scoping stored models to the activity rather than
 * the fragment.
 */
package app.iso.gk.ui.viewer

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

private class ActivityStoreProducer(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
