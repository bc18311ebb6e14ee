/*
 * Defers access to the activity's view-model store until the lambda is invoked.
 */
package app.iso.gk.ui.edit

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal fun ComponentActivity.viewModelsStore5(): () -> ViewModelStore { return { viewModelStore } }
