/*
 * Returns a lambda that yields the producer's extras if a producer exists, or else this activity's
 * default creation extras.
 */
package app.iso.gk.ui.edit

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal fun ComponentActivity.viewModelsExtras6(
    extrasProducer: (() -> CreationExtras)?,
): () -> CreationExtras {
    return { extrasProducer?.invoke() ?: this.defaultViewModelCreationExtras }
}
