/*
 * Describes a file, folder, album or voice item attached to a note, keeping its URI as a string.
 * Factory methods build attachments from folder paths, albums, file or content URIs and media
 * items, each with a fresh random id. media() turns an attachment back into a MediaItemObj.
 */
package app.iso.gk.notes

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.MediaTypeSupport
import java.io.File
import java.util.UUID

data class NoteAttachment(
    val id: String,
    val uri: String,
    val name: String,
    val mime: String,
    val kind: String = "file",
    val path: String? = null,
) {
    /**
     * folderPath is the parent of path, and the display name drops only the last extension, so
     * "b.tar.gz" becomes "b.tar".
     */
    fun media(): MediaItemObj {
        val parsedUri = Uri.parse(uri)
        // Voice attachments with a path take their name from that path, not the stored name.
        val itemName = if (kind == "voice" && path != null) File(path).name else name
        return MediaItemObj(
            uri = parsedUri,
            nameRaw = itemName,
            folderPath = path?.let { File(it).parent },
            mediaType = MediaTypeSupport.resolveMediaType(0, mime, name),
            mimeType = mime,
            name = name.substringBeforeLast('.', name),
        )
    }

    companion object {
        /**
         * The URI is a file URI built from path, and the album flag only switches the kind.
         */
        fun folder(
            path: String,
            name: String = File(path).name,
            album: Boolean = false,
        ): NoteAttachment = NoteAttachment(
            id = UUID.randomUUID().toString(),
            uri = Uri.fromFile(File(path)).toString(),
            name = name,
            mime = "inode/directory",
            kind = if (album) "album" else "folder",
            path = path,
        )

        /**
         * Null when the album has no folder path.
         */
        fun album(album: Album): NoteAttachment? = album.folderPath
            ?.let { folder(path = it, name = album.name, album = true) }

        fun uri(c: Context, uri: Uri): NoteAttachment {
            if (uri.scheme == ContentResolver.SCHEME_FILE) {
                // The !! throws when the resulting item has a null or empty URI, because
                // media(item) then returns null.
                return media(FileBrowser.media(c, File(requireNotNull(uri.path))))!!
            }
            // Prefer the provider's display name, falling back to the last path segment
            val name = runCatching {
                // runCatching treats any query exception like a missing name.
                c.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    }
            }.getOrNull() ?: uri.lastPathSegment ?: "Attachment"
            return NoteAttachment(
                id = UUID.randomUUID().toString(),
                uri = uri.toString(),
                name = name,
                mime = c.contentResolver.getType(uri) ?: "application/octet-stream",
            )
        }

        /**
         * Null without a usable URI; folder "/x" with raw name "y.jpg" gives path "/x/y.jpg".
         */
        fun media(item: MediaItemObj): NoteAttachment? {
            val uri = item.uri
            if (uri == null || uri == Uri.EMPTY) return null
            return NoteAttachment(
                id = UUID.randomUUID().toString(),
                uri = uri.toString(),
                name = item.nameRaw ?: item.name,
                mime = item.mimeType ?: "application/octet-stream",
                path = item.folderPath?.let { File(it, item.nameRaw ?: item.name).path },
            )
        }
    }
}
