/*
 * Returns the activity's default ViewModel factory each time it is invoked, as a function object.
 */
package app.iso.gk.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class NoteEditorActivityDefaultFactory(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
