/*
 * Returns a lambda that reads the activity's default view-model factory each time it is called.
 */
package app.iso.gk.ui.edit

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal fun ComponentActivity.viewModelsFactory4(): () -> ViewModelProvider.Factory { return { defaultViewModelProviderFactory } }
