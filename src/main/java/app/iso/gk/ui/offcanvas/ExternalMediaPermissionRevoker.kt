package app.iso.gk.ui.offcanvas

import android.content.Intent
import android.content.UriPermission
import app.iso.gk.utils.SettingsSharedPrefs

/**
 * Releases the persisted URI grant with its read/write bits and then removes
 * the stored tree URI from the settings.
 */
internal class ExternalMediaPermissionRevoker(
    private val permission: UriPermission,
    private val canvas: SettingsOffCanvas
) {
    /**
     * Any throw, including from requireContext, becomes a failed Result.
     */
    suspend fun revoke() = runCatching {
        // Releases only the bits the grant holds; a read-only grant gives just
        // FLAG_GRANT_READ_URI_PERMISSION.
        val modeFlags =
            (if (permission.isReadPermission) Intent.FLAG_GRANT_READ_URI_PERMISSION else 0) or
                (if (permission.isWritePermission) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0)
        val appContext = canvas.requireContext()
        appContext.contentResolver.releasePersistableUriPermission(
            permission.uri,
            modeFlags
        )

        // Reached only if the release did not throw.
        SettingsSharedPrefs.removeExternalMediaTreeUri(permission.uri, appContext)
    }
}
