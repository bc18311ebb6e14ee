/*
 * Supplies view model creation extras for the host activity's scope, preferring a given producer.
 */
package app.iso.gk.ui.mainnavigation

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ThirdActivityExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    /**
     * Defaults come from the activity only when the producer is null; an unattached fragment makes
     * requireActivity throw.
     */
    override fun invoke(): CreationExtras = extrasProducer?.invoke()
        ?: fragment.requireActivity().defaultViewModelCreationExtras
}
