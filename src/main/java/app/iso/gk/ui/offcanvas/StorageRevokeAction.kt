/*
 * Revokes one persisted folder grant on the IO dispatcher, then, if the settings canvas is still
 * attached, either refreshes the storage section or re-enables the button and shows an error.
 */
package app.iso.gk.ui.offcanvas

import android.content.UriPermission
import app.iso.gk.utils.showMessage
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StorageRevokeAction(
    private val canvas: SettingsOffCanvas,
    private val button: MaterialButton,
    private val permission: UriPermission
) {
    suspend fun run() {
        val revokeResult = withContext(Dispatchers.IO) {
            ExternalMediaPermissionRevoker(
                permission = permission,
                canvas = canvas
            ).revoke()
        }
        // The canvas may be detached during the IO work, so its context and views are left alone
        // then.
        if (!canvas.isAdded || canvas.view == null) {
            return
        }

        if (revokeResult.isSuccess) {
            canvas.showStorage()
        } else {
            // Re-enabled only on failure so the user can try again.
            button.isEnabled = true
            canvas.requireContext().showMessage(
                "Could not revoke folder access. Please try again."
            )
        }
    }
}
