/*
 * Persists read and write access to a picked tree uri. It then reports whether the target path
 * resolves to a tree through findTreeForPath.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri

internal fun MoveMediaViewModel.isFolderAccessGranted(
    app: Application,
    uri: Uri,
    target: String
): Boolean {
    app.contentResolver.takePersistableUriPermission(
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    )
    return findTreeForPath(target) != null
}
