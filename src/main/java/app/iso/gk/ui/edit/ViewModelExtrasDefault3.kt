/*
 * A function object supplying CreationExtras: it returns the producer's result when a producer
 * exists and returns non-null, and otherwise the activity's default ViewModel creation extras.
 */
package app.iso.gk.ui.edit

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

@Suppress("unused")
class ViewModelExtrasDefault3(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
