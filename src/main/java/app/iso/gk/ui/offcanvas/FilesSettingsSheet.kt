/*
 * Opens the settings sheet with sortTarget set to FILES.
 */
package app.iso.gk.ui.offcanvas

import android.os.Bundle
import androidx.fragment.app.FragmentManager

class FilesSettingsSheet : SettingsOffCanvas() {

    init {
        arguments = Bundle().apply {
            putString("sortTarget", "FILES")
        }
    }

    companion object {
        const val TAG = "files-settings"
        const val RESULT = "files-settings-changed"

        fun show(manager: FragmentManager) {
            // Skips when state is already saved, where committing would throw, or when a sheet
            // with this tag already exists.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            FilesSettingsSheet().show(manager, TAG)
        }
    }
}
