/*
 * Renames a media item by trying several routes in turn: a direct file move when the extension
 * changes and all-files access is held, a document-provider rename for document URIs, a MediaStore
 * display-name update, and finally a direct file move. Each successful route re-reads the item
 * from its provider so the result reflects storage, and keeps the locally built copy when that
 * read fails. Security errors become a consent intent when the platform offers one. The metadata
 * readers share the cursor helpers below and also serve currentMediaLocation for refreshing an
 * item from a file path or a provider row.
 */
package app.iso.gk.utils

import android.app.RecoverableSecurityException
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.iso.gk.model.MediaItemObj
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun renameMediaItem(
    context: Context,
    item: MediaItemObj,
    base: String,
    fullFileName: Boolean = false,
): RenameOutcome {
    BackupReadOnly.requireWritable()
    if (!RenamePolicy.isValid(base)) return RenameOutcome.Failed("Invalid name")
    val name = RenamePolicy.fileName(
        base,
        item.nameRaw,
        MimeTypeMap.getSingleton().getExtensionFromMimeType(item.mimeType.orEmpty()),
        fullFileName,
    )
    // An unchanged name returns the item as is, without touching storage.
    if (name == item.nameRaw) return RenameOutcome.Renamed(item)
    // Only an absolute folderPath yields a source file; otherwise source and destination stay
    // null, which skips the existence check and both on-disk moves.
    val source = item.folderPath?.takeIf { it.startsWith('/') }?.let { File(it, item.nameRaw.orEmpty()) }
    val destination = source?.parentFile?.let { File(it, name) }
    destination?.takeIf(File::exists)?.let { return RenameOutcome.Failed("Name already exists") }
    val uri = item.uri ?: return RenameOutcome.Failed("Missing media location")
    val resolver = context.contentResolver
    // True only for full-name renames whose suffix changes, e.g. "a.jpg" to "a.png" compares "jpg"
    // with "png"; a name without a dot gives "", so "a" to "a.png" also counts.
    val extension = fullFileName && (item.nameRaw?.substringAfterLast('.', "") ?: "") != name.substringAfterLast('.', "")
    val mime = if (extension) MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(name).extension.lowercase()) ?: "application/octet-stream" else item.mimeType
    val type = if (extension) MediaTypeSupport.resolveMediaType(0, mime, name) else item.mediaType
    val target = item.copy(mediaType = type, mimeType = mime)
    return try {
        // A null from renameOnDisk (source not a regular file or renameTo false) falls through to
        // the provider routes below.
        if (extension && source != null && destination != null && hasAllFilesAccess()) {
            renameOnDisk(context, target, source, destination, name)?.let { return it }
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val parent = if (DocumentsContract.isTreeUri(uri)) {
                // findDocumentPath lists ids from the root down to this document, so dropping the
                // last and taking the new last gives the parent id; a one-element path leaves null
                // and fails.
                DocumentsContract.findDocumentPath(resolver, uri)?.path?.dropLast(1)?.lastOrNull()
            } else {
                null
            } ?: return RenameOutcome.Failed("Folder access is needed to rename this document")
            resolver.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(uri, parent),
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_DOCUMENT_ID),
                null,
                null,
                null,
            )?.use { rows ->
                while (rows.moveToNext()) {
                    // Matching ignores case, so a sibling differing only in case also counts as
                    // taken; the document's own entry is skipped.
                    if (rows.getString(1) != DocumentsContract.getDocumentId(uri) && rows.getString(0).equals(name, true)) {
                        return RenameOutcome.Failed("Name already exists")
                    }
                }
            } ?: return RenameOutcome.Failed("Could not read destination folder")
            val renamed = DocumentsContract.renameDocument(resolver, uri, name)
                ?: return RenameOutcome.Failed("Document provider declined rename")
            // Negative id derived from the renamed document uri
            val id = renamed.toString().hashCode().toLong().let { if (it < 0) it else -it - 1 }
            return RenameOutcome.Renamed(
                readMediaMetadata(
                    context,
                    target.copy(id = id, uri = renamed, nameRaw = name, name = name.substringBeforeLast('.')),
                    true,
                ),
            )
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            if (extension) put(MediaStore.MediaColumns.MIME_TYPE, mime)
        }
        val updated = try {
            // File URIs skip the resolver and reach the disk move; an IllegalArgumentException
            // from the provider is treated the same as zero rows updated.
            if (uri.scheme == "file") 0 else resolver.update(uri, values, null, null)
        } catch (_: IllegalArgumentException) {
            0
        }
        if (updated > 0) {
            // The update only counts if the re-read display name equals the requested one;
            // otherwise control continues to the disk move.
            readMediaMetadata(context, target.copy(nameRaw = name, name = name.substringBeforeLast('.')), false)
                .takeIf { it.nameRaw == name }?.let { return RenameOutcome.Renamed(it) }
        }
        if (source != null && destination != null && hasAllFilesAccess()) {
            renameOnDisk(context, target, source, destination, name)?.let { return it }
        }
        RenameOutcome.Failed("File access or destination name prevented rename")
    } catch (error: CancellationException) {
        throw error
    } catch (error: SecurityException) {
        runCatching {
            val intent = when {
                // From Android 11, MediaStore items that aren't document URIs get a write request;
                // on Android 10 the exception's own action is used. Anything else, or a failure
                // building the intent, ends in Failed.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uri.authority == MediaStore.AUTHORITY &&
                    !DocumentsContract.isDocumentUri(context, uri) ->
                    MediaStore.createWriteRequest(resolver, listOf(uri)).intentSender
                Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && error is RecoverableSecurityException ->
                    error.userAction.actionIntent.intentSender
                else -> null
            }
            intent
        }.getOrNull()?.let { RenameOutcome.Consent(it) }
            ?: RenameOutcome.Failed("Folder access must be granted again")
    } catch (error: Exception) {
        RenameOutcome.Failed(error.message ?: "Rename failed")
    }
}

/**
 * Returns null when the move can't happen. After a move it suspends until the scanner reports the
 * destination path, ignoring the source callback; without that callback it waits until cancelled.
 * A null scanner uri keeps a file URI and an id from FileBrowser.stableId.
 */
private suspend fun renameOnDisk(
    context: Context,
    item: MediaItemObj,
    source: File,
    destination: File,
    name: String,
): RenameOutcome? = if (source.isFile && source.renameTo(destination)) RenameOutcome.Renamed(
    suspendCancellableCoroutine<Uri?> { continuation ->
        MediaScannerConnection.scanFile(
            context,
            arrayOf(source.absolutePath, destination.absolutePath),
            null,
        ) { path, uri ->
            if (path == destination.absolutePath && continuation.isActive) continuation.resume(uri)
        }
    }.let { uri ->
        val fallback = item.copy(
            id = if (uri == null) FileBrowser.stableId(destination.path) else item.id,
            uri = uri ?: Uri.fromFile(destination),
            nameRaw = name,
            name = name.substringBeforeLast('.'),
        )
        if (uri == null) fallback else readMediaMetadata(context, fallback, false)
    },
) else null

/**
 * Any exception or null result from the provider read yields the fallback unchanged.
 */
fun readMediaMetadata(context: Context, fallback: MediaItemObj, document: Boolean) =
    runCatching { readCurrentMediaMetadata(context, fallback, document) }.getOrNull() ?: fallback

/**
 * File URIs are read straight from disk, with lastModified milliseconds divided by 1000 into
 * seconds; a missing or non-regular file gives null.
 */
fun currentMediaLocation(context: Context, item: MediaItemObj): MediaItemObj? {
    val uri = item.uri ?: return null
    return if (uri.scheme == "file") {
        File(uri.path ?: return null).takeIf(File::isFile)?.let { file ->
            item.copy(
                nameRaw = file.name,
                folderName = file.parentFile?.name,
                folderPath = file.parent,
                size = file.length(),
                dateModified = file.lastModified() / 1000,
                name = file.nameWithoutExtension,
            )
        }
    } else {
        readCurrentMediaMetadata(context, item, DocumentsContract.isDocumentUri(context, uri))
    }
}

private fun readCurrentMediaMetadata(
    context: Context,
    item: MediaItemObj,
    document: Boolean,
): MediaItemObj? {
    val projection = if (document) {
        arrayOf(
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        )
    } else {
        arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
        )
    }
    // Requires a non-null uri; a null cursor or an empty one both give null.
    context.contentResolver.query(item.uri!!, projection, null, null, null)?.use { row ->
        if (!row.moveToFirst()) return null
        val name = row.readColumnText(
            if (document) DocumentsContract.Document.COLUMN_DISPLAY_NAME
            else MediaStore.MediaColumns.DISPLAY_NAME,
        )
        // Document rows have no DATA column, so the folder is kept from the item; MediaStore rows
        // take it from the parent of the DATA path.
        val dataPath = if (document) item.folderPath
        else row.readColumnText(MediaStore.MediaColumns.DATA)?.let(::File)?.parent
        return item.copy(
            id = if (document) item.id else row.readColumnLong(MediaStore.MediaColumns._ID),
            nameRaw = name,
            name = name?.substringBeforeLast('.') ?: item.name,
            size = row.readColumnLong(
                if (document) DocumentsContract.Document.COLUMN_SIZE else MediaStore.MediaColumns.SIZE,
            ),
            dateModified = if (document) {
                // Document timestamps are milliseconds, so dividing by 1000 matches the seconds in
                // MediaStore's DATE_MODIFIED.
                row.readColumnLong(DocumentsContract.Document.COLUMN_LAST_MODIFIED) / 1_000
            } else {
                row.readColumnLong(MediaStore.MediaColumns.DATE_MODIFIED)
            },
            folderName = if (document) item.folderName else dataPath?.let(::File)?.name,
            folderPath = dataPath,
        )
    } ?: return null
}

/**
 * getColumnIndexOrThrow throws IllegalArgumentException for a column the cursor lacks, which
 * readMediaMetadata's runCatching absorbs.
 */
private fun android.database.Cursor.readColumnText(name: String) =
    getString(getColumnIndexOrThrow(name))

private fun android.database.Cursor.readColumnLong(name: String) =
    getLong(getColumnIndexOrThrow(name))
