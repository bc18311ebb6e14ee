/*
 * Returns the first row's display name for a URI, or null if the query gives nothing, no rows, or
 * throws.
 */
package app.iso.gk.ui.viewer

import android.net.Uri
import android.provider.OpenableColumns

internal fun MusicPlayerActivity.readDisplayName(uri: Uri): String? =
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
