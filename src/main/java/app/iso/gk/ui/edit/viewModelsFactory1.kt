/*
 * Defers reading the activity's default view-model provider factory until the returned lambda
 * runs.
 */
package app.iso.gk.ui.edit

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal fun ComponentActivity.viewModelsFactory1(): () -> ViewModelProvider.Factory { return { defaultViewModelProviderFactory } }
