/*
 * Hands out the activity's ViewModelStore on each invocation, as a function object.
 */
package app.iso.gk.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class NoteEditorActivityViewModelStore(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
