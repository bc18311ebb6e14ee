/*
 * Returns the activity's default ViewModel factory on each call, read when invoked rather than
 * when constructed.
 */
package app.iso.gk.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class CacheCleanerDefaultFactoryProducer(
    private val thisViewModels: ComponentActivity
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = thisViewModels.defaultViewModelProviderFactory
}
