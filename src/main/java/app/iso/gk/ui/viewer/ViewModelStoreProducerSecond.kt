/*
 * Returns the activity's ViewModel store on each call, for use wherever a store producer is
 * needed.
 */
package app.iso.gk.ui.viewer

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducerSecond(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore =
        activity.viewModelStore
}
