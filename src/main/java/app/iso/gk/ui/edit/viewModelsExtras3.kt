/*
 * Supplies creation extras lazily: the producer's result when a producer is given, otherwise the
 * activity's default view-model creation extras.
 */
package app.iso.gk.ui.edit

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal fun ComponentActivity.viewModelsExtras3(
    extrasProducer: (() -> CreationExtras)?,
): () -> CreationExtras {
    return {
        extrasProducer?.invoke() ?: defaultViewModelCreationExtras
    }
}
