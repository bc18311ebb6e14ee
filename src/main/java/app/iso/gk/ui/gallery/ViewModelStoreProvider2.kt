/*
 * Function that returns the given activity's ViewModelStore each time it is invoked.
 */
package app.iso.gk.ui.gallery

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProvider2(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
