package app.iso.gk.ui.mainnavigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Fetched when invoked; requireActivity throws if the fragment is unattached.
 */
internal fun activityViewModelFactoryProducer(fragment: Fragment): () -> ViewModelProvider.Factory = {
    fragment.requireActivity().defaultViewModelProviderFactory
}
