/*
 * Supplies ViewModel creation extras from the optional producer, falling back to the activity's
 * default extras when that producer is null.
 */
package app.iso.gk.ui.viewer

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProducerSecond(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {

    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
