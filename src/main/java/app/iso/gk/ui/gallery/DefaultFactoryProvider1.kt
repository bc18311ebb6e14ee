/*
 * Function that returns the given activity's default ViewModelProvider factory, read again on
 * every invoke call.
 */
package app.iso.gk.ui.gallery

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class DefaultFactoryProvider1(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
