/*
 * Returns the activity's ViewModelStore on each call, so the store is read when invoked.
 */
package app.iso.gk.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class CacheCleanerViewModelStoreProducer(
    private val thisViewModels: ComponentActivity
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = thisViewModels.viewModelStore
}
