/*
 * Supplies the CreationExtras for a view model scoped to the fragment's host activity. A producer
 * supplied by the caller takes priority. When no producer is given, the activity's default extras
 * are used instead.
 */
package app.iso.gk.ui.mainnavigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment,
) : () -> CreationExtras {
    /**
     * requireActivity throws if the fragment is not attached, so this should only be invoked after
     * attachment.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}

internal fun activityCreationExtrasProducer(
    extrasProducer: (() -> CreationExtras)?,
    fragment: Fragment
): () -> CreationExtras = {
    extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
}
