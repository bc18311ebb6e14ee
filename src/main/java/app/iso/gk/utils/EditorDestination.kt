/*
 * Copies a finished temp file into the folder at path and returns a Uri for the copy. It tries
 * three routes in turn: a persisted write tree grant whose root covers the folder, then a
 * MediaStore insert on Android Q and later, then plain File IO. Each route picks or reserves an
 * output name, streams the bytes, and compares the written length with the source. On any failure
 * it removes the partial output and rethrows.
 */
package app.iso.gk.utils

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

import androidx.documentfile.provider.DocumentFile

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Publishes edited temp output only after complete and validated file IO. */
object EditorDestination {
    suspend fun publish(c: Context, file: File, path: String, mime: String, name: String): Uri = withContext(Dispatchers.IO) {
        // An empty or missing source is rejected before any destination entry is created.
        require(file.isFile && file.length() > 0L) { "The edited file is not ready" }
        // The canonical form resolves links and dot segments, so the prefix checks against grant
        // roots and the external root compare real paths.
        val directory = File(path).canonicalFile
        require(File(path).isAbsolute) { "Choose a real destination folder" }

        // Only grants that allow writing count, and each tree id is mapped to a filesystem root.
        // Grants that cannot be resolved are dropped rather than failing the whole publish.
        val persistedGrants = c.contentResolver.persistedUriPermissions
            .filter { permission -> permission.isWritePermission }
            .mapNotNull { permission ->
                runCatching {
                    StorageTreePath.resolve(
                        c,
                        permission.uri.authority,
                        DocumentsContract.getTreeDocumentId(permission.uri),
                    )
                }.getOrNull()?.takeIf { root -> FileBrowser.within(directory.path, root) }?.let { root ->
                    permission.uri to root
                }
            }
        // The most specific persisted tree grant covering the folder wins.
        persistedGrants.maxByOrNull { (_, root) -> root.length }?.let { (treeUri, grantRoot) ->
            val root = DocumentFile.fromTreeUri(c, treeUri) ?: error("Folder access is unavailable")
            var folder = root
            // The walk descends from the tree root through what is left after removing the grant
            // root. For example, root /storage/emulated/0/Download and folder
            // /storage/emulated/0/Download/a/b give the segments a and b. Each segment must
            // already exist as a directory, because no folders are created here.
            directory.path.removePrefix(grantRoot)
                .trim('/').split('/').filter(String::isNotEmpty).forEach { segment ->
                    folder = folder.findFile(segment)?.takeIf { it.isDirectory } ?: error("Destination folder is unavailable")
                }
            var outputName = name
            var duplicate = 1
            // Taken names get a counter: photo.jpg becomes photo (1).jpg, then photo (2).jpg, and
            // so on.
            while (folder.findFile(outputName) != null) {
                outputName = "${name.substringBeforeLast('.')} ($duplicate).${name.substringAfterLast('.')}"
                duplicate++
            }
            val dest = folder.createFile(mime, outputName) ?: error("Cannot create a file in this folder")
            try {
                checkNotNull(c.contentResolver.openOutputStream(dest.uri, "w")).use { out -> file.inputStream().use { it.copyTo(out) } }
                // Cancellation during the copy throws here, and the catch below then deletes the
                // partial file.
                ensureActive()
                // A size mismatch is thrown inside the try, so the incomplete document is also
                // deleted.
                if (dest.length() != file.length()) error("Saved file verification failed")
                return@withContext dest.uri
            } catch (failure: Exception) {
                dest.delete()
                throw failure
            }
        }

        val externalRoot = Environment.getExternalStorageDirectory().canonicalPath
        // Only folders under primary external storage and outside both ObvoToStorage roots use
        // MediaStore. Any other folder falls through to direct File IO.
        val canMediaStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            FileBrowser.within(directory.path, externalRoot) &&
            !FileBrowser.within(directory.path, ObvoToStorage.destinationRoot().canonicalPath) &&
            !FileBrowser.within(directory.path, ObvoToStorage.legacyRoot().canonicalPath)
        if (canMediaStore) {
            // For example, /storage/emulated/0/Pictures/Edits becomes Pictures/Edits, and a
            // trailing slash is added when the value is stored.
            val relative = directory.path.removePrefix(externalRoot).trim('/')
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relative + "/")
                // The entry stays pending until the size check passes, and the pending flag is
                // cleared further down.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // The image and video collections take only their own top folders; any other folder goes through files.
            val top = relative.substringBefore('/')
            val collection = when {
                mime.startsWith("image/") && top in setOf(Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES) ->
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                mime.startsWith("video/") && top in setOf(Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_PICTURES) ->
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                else -> MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
            // This route has no duplicate loop, so the requested name is passed to the insert as
            // is.
            val dest = c.contentResolver.insert(collection, values) ?: error("Cannot create file in selected folder")
            try {
                checkNotNull(c.contentResolver.openOutputStream(dest, "w")).use { out -> file.inputStream().use { it.copyTo(out) } }
                ensureActive()
                (c.contentResolver.openFileDescriptor(dest, "r") ?: error("Cannot verify saved file")).use { descriptor ->
                    if (descriptor.statSize != file.length()) error("Saved file verification failed")
                }
                // The pending flag is cleared only after the stat size matches the source.
                c.contentResolver.update(dest, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                return@withContext dest
            } catch (failure: Exception) {
                c.contentResolver.delete(dest, null, null)
                throw failure
            }
        }

        // The direct route needs an existing, writable folder; otherwise the user is told to grant
        // access through the picker.
        if (!directory.isDirectory || !directory.canWrite()) {
            throw IllegalArgumentException("Grant write access to this folder using the system folder picker")
        }

        var outputName = name
        var duplicate = 1
        // Creating the file both tests and reserves the name. A false result means the name is
        // taken, so the counter suffix advances.
        while (!File(directory, outputName).createNewFile()) {
            outputName = "${name.substringBeforeLast('.')} ($duplicate).${name.substringAfterLast('.')}"
            duplicate++
        }
        val dest = File(directory, outputName)
        try {
            file.inputStream().use { input -> dest.outputStream().use { output -> input.copyTo(output) } }
            ensureActive()
            check(dest.length() == file.length())
            // The scan asks the media index to pick up the new file, and no completion callback is
            // used.
            MediaScannerConnection.scanFile(c, arrayOf(dest.path), arrayOf(mime), null)
            // This route returns a file Uri, whereas the other two routes return content Uris.
            return@withContext Uri.fromFile(dest)
        } catch (failure: Exception) {
            dest.delete()
            throw failure
        }
    }
}
