/*
 * Returns the host activity's ViewModelStore, so view models obtained through it are shared at
 * activity scope. The activity is resolved on each call.
 */
package app.iso.gk.ui.mainnavigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(
    private val fragment: Fragment,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}

internal fun activityViewModelStoreProducer(fragment: Fragment): () -> ViewModelStore = {
    fragment.requireActivity().viewModelStore
}
