/*
 * Returns the activity's default ViewModel provider factory, read again on each invocation.
 */
package app.iso.gk.ui.viewer

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProducerSecond(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory =
        activity.defaultViewModelProviderFactory
}
