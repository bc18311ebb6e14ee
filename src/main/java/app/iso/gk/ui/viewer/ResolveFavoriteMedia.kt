/*
 * Builds a MediaItemObj for an audio URI, starting from defaults and refining them with the first
 * row of a content resolver query. Any exception during the lookup yields null.
 */
package app.iso.gk.ui.viewer

import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import app.iso.gk.model.MediaItemObj
import java.io.File

internal fun MusicPlayerActivity.resolveFavoriteMedia(uri: Uri): MediaItemObj? = runCatching {
    // The fallback id stays negative: the hash is masked to 0..4294967295, negated, then lowered
    // by one, giving -1 down to -4294967296.
    var item = MediaItemObj(
        id = -(uri.toString().hashCode().toLong() and 0xFFFF_FFFFL) - 1L,
        uri = uri,
        nameRaw = uri.lastPathSegment ?: "Audio file",
        mediaType = 2,
        mimeType = contentResolver.getType(uri)
    )
    contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            // These helpers return null for absent columns, so providers without DATA or DURATION
            // keep the defaults.
            fun Cursor.text(key: String): String? = getColumnIndex(key).takeIf { it >= 0 }?.let { getString(it) }
            fun Cursor.number(key: String): Long? = getColumnIndex(key).takeIf { it >= 0 }
                ?.let { getLong(it) }
            val name = cursor.text(OpenableColumns.DISPLAY_NAME) ?: item.nameRaw
            val path = cursor.text(MediaStore.MediaColumns.DATA)?.let { File(it).parent }
            // The MediaStore row id replaces the hashed id only for MediaStore URIs; size and
            // duration default to 0.
            item = item.copy(
                id = (if (uri.authority == MediaStore.AUTHORITY) cursor.number(MediaStore.Audio.Media._ID) else null)
                    ?: item.id,
                nameRaw = name,
                name = name?.substringBeforeLast('.') ?: "Audio file",
                folderPath = path,
                folderName = path?.substringAfterLast('/'),
                size = cursor.number(OpenableColumns.SIZE) ?: 0,
                duration = cursor.number(MediaStore.Audio.AudioColumns.DURATION) ?: 0
            )
        }
    }
    item
}.getOrNull()
