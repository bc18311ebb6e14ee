/*
 * A Dialog carrying an updateEnabled flag backed by Compose state, so composed content that reads
 * it recomposes when it changes.
 */
package app.iso.gk.release

import android.app.Dialog
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf

class UpdatePromptDialog(activity: ComponentActivity) : Dialog(activity) {
    private val updateEnabledState = mutableStateOf(true)

    var updateEnabled: Boolean
        get() = updateEnabledState.value
        set(value) {
            updateEnabledState.value = value
        }
}
