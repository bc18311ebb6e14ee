/*
 * Returns a lambda that gives the activity's view-model store when invoked.
 */
package app.iso.gk.ui.edit

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal fun ComponentActivity.viewModelsStore2(): () -> ViewModelStore { return { viewModelStore } }
