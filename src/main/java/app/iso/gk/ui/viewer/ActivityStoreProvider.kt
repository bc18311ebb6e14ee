/*
 * Exposes the activity's ViewModel store through a function type, read lazily.
 */
package app.iso.gk.ui.viewer

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/** ViewModel store of the hosting activity. */
private class ActivityStoreProvider(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    /**
     * Fetched anew on every call.
     */
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
