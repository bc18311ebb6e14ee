/*
 * Renames an album's folder in place, or moves it to a given location, and then updates every
 * record that points into it. A rename goes through the Storage Access Framework when a granted
 * tree strictly contains the folder; otherwise it uses a direct File rename, which needs all-files
 * access. renameAlbum runs one call at a time through a shared mutex. performFolderRename checks
 * the input on the IO dispatcher, works out the folder's document ids and a tree grant, then calls
 * performFolderRenameBody under NonCancellable. The body records a recovery ticket before the
 * rename and finishes it afterwards. It then remaps each media item's path, URI, pins, favorites,
 * covers and visibility, clears the caches and releases the ticket.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Log
import app.iso.gk.R
import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.repositories.FavoritesRepository
import app.iso.gk.sync.SyncInstantUpload
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Shared by every caller in the process, so a second rename suspends here until the first one
 * returns.
 */
private val folderRenameMutex = Mutex()

/** Renames the folder behind [album] to [newName], or moves it to [relocation]; renames never run concurrently. */
suspend fun renameAlbum(
    context: Context,
    album: Album,
    newName: String,
    relocation: File? = null
): FolderRenameResult {
    // The return leaves renameAlbum from inside withLock, which still unlocks the mutex on the way
    // out.
    folderRenameMutex.withLock {
        return performFolderRename(context, album, newName, relocation)
    }
}

private suspend fun performFolderRename(
    context: Context,
    album: Album,
    newName: String,
    relocation: File?
): FolderRenameResult = withContext(Dispatchers.IO) {
    if (!BackupReadOnly.allow(context)) {
        return@withContext FolderRenameResult(false, BackupReadOnly.blockedMessage)
    }
    if (!RenamePolicy.isValid(newName)) return@withContext FolderRenameResult(false, "Invalid folder name")

    // Trailing slashes are trimmed so that "/a/b/" and "/a/b" compare equal to item folderPath
    // values and split cleanly into parent and name later.
    val oldRoot = album.folderPath?.trimEnd('/') ?: return@withContext FolderRenameResult(false, "Missing folder location")
    if (RecycleBinUtil.isRecycleBinAlbum(album)) {
        return@withContext FolderRenameResult(false, "Recycle Bin cannot be renamed")
    }

    // Only items that sit directly in the folder, not in subfolders, and that carry an
    // external-storage document URI can act as the sample.
    val sampleDocument = album.mediaItems.firstOrNull {
        it.folderPath == oldRoot && it.uri?.authority == "com.android.externalstorage.documents" &&
            DocumentsContract.isDocumentUri(context, it.uri)
    }?.uri
    val primary = Environment.getExternalStorageDirectory().absolutePath
    // An absolute path is mapped to a document id against the primary storage path. Otherwise the
    // folder's id is the parent of the sample file's id. With neither, the id is null and only the
    // File route is left.
    val oldDocId = when {
        oldRoot.startsWith('/') -> FolderRenamePaths.documentId(oldRoot, primary)
        sampleDocument != null -> FolderRenamePaths.parentDocumentId(DocumentsContract.getDocumentId(sampleDocument))
        else -> null
    }
    val parentDocId = oldDocId?.let(FolderRenamePaths::parentDocumentId)
    // A document id with no parent is a volume root, so it is refused here rather than handed to
    // the provider.
    if (oldDocId != null && parentDocId == null) {
        return@withContext FolderRenameResult(false, "Storage roots cannot be renamed")
    }

    val roots = SettingsSharedPrefs.getExternalMediaTreeUris(context) +
        listOfNotNull(SettingsSharedPrefs.getSdCardTreeUri(context), sampleDocument)
    // The candidates include the sample document URI and every persisted write grant, with
    // duplicates removed.
    val grantedRoots = (roots + context.contentResolver.persistedUriPermissions.filter { it.isWritePermission }.map { it.uri }).distinct()
    // Only the saved media and SD trees are checked here. If one of them is this folder or lies
    // inside it, the rename would leave that saved root pointing at an id that no longer exists.
    if (oldDocId != null && (
        SettingsSharedPrefs.getExternalMediaTreeUris(context) +
        listOfNotNull(SettingsSharedPrefs.getSdCardTreeUri(context))
    ).any {
        it.authority == "com.android.externalstorage.documents" &&
            runCatching {
                val documentId = DocumentsContract.getTreeDocumentId(it)
                documentId == oldDocId || FolderRenamePaths.isStrictDescendant(documentId, oldDocId)
            }.getOrDefault(false)
    }
    ) {
        return@withContext FolderRenameResult(
            false,
            "This folder contains a saved access root. Remove that source and grant its parent before renaming"
        )
    }
    // The tree must strictly contain the folder, so a grant rooted at the folder itself never
    // qualifies. Non-tree URIs, such as the sample document, throw inside runCatching and count as
    // no match.
    val treeUri = if (oldDocId == null) null else grantedRoots.firstOrNull {
        it.authority == "com.android.externalstorage.documents" &&
            runCatching { FolderRenamePaths.isStrictDescendant(oldDocId, DocumentsContract.getTreeDocumentId(it)) }
                .getOrDefault(false)
    }
    val oldFolder = oldRoot.takeIf { it.startsWith('/') }?.let(::File)
    val newFolder = relocation ?: oldFolder?.parentFile?.let { File(it, newName) }
    // This compares case-sensitively. For example, "/storage/emulated/0/DCIM/Trips" with newName
    // "Trips" returns success without touching storage, but "trips" goes ahead.
    if (relocation == null &&
        (oldFolder?.name == newName || (!oldRoot.startsWith('/') && oldRoot.substringAfterLast('/') == newName))
    ) {
        return@withContext FolderRenameResult(true, "Folder name unchanged")
    }

    // The repository comes from a Hilt entry point because a top-level function cannot take
    // injected fields.
    val favoritesRepo = EntryPointAccessors.fromApplication(
        context.applicationContext, FolderMutationDependencies::class.java
    ).favorites()
    // Once validation passes, a cancelled caller cannot stop the body between the storage rename
    // and the metadata updates.
    withContext(NonCancellable) {
        performFolderRenameBody(
            newName, relocation, treeUri, oldDocId, parentDocId, context, oldRoot,
            oldFolder, newFolder, album, favoritesRepo, primary
        )
    }
}

/** Renames the album folder and rebases its media; the recovery ticket is released on every exit. */
internal suspend fun performFolderRenameBody(
    newName: String,
    relocation: File?,
    tree: Uri?,
    oldDocumentId: String?,
    parentId: String?,
    context: Context,
    oldRoot: String,
    source: File?,
    fileDestination: File?,
    album: Album,
    favorites: FavoritesRepository,
    primary: String?,
): FolderRenameResult {
    // The ticket stays null until prepare succeeds, so the outer finally releases only a ticket
    // that was actually created.
    var ticket: AlbumRenameRecovery.Ticket? = null
    var renamedUri: Uri? = null
    try {
        // For example, "/storage/emulated/0/DCIM/Trips" gives "/storage/emulated/0/DCIM", and a
        // value with no '/' gives "".
        val parent =
            oldRoot
                .substringBeforeLast('/', "")
        // This shadows the parameter because it is replaced after a provider rename with the name
        // the provider actually used.
        var newName = newName
        try {
            if (relocation == null && tree != null && oldDocumentId != null && parentId != null) {
                val resolver = context.contentResolver
                val children = resolver.query(
                    DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId),
                    arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                    null, null, null,
                ) ?: return FolderRenameResult(
                    false,
                    "Grant access to the parent folder again",
                )
                // The check is case-insensitive and skips the folder's own current name. With
                // oldDocumentId "1234-5678:DCIM/Trips", the sibling "Trips" is ignored, so a
                // case-only rename to "trips" is allowed.
                val exists = children.use {
                    var dup = false
                    while (it.moveToNext()) {
                        val childName = it.getString(0)
                        if (childName != oldDocumentId.substringAfterLast('/').substringAfterLast(':') &&
                            childName.equals(newName, ignoreCase = true)) { dup = true; break }
                    }
                    dup
                }
                if (exists) return FolderRenameResult(false, "A folder with that name already exists")
                val documentUri = DocumentsContract.buildDocumentUriUsingTree(tree, oldDocumentId)
                val plannedRoot =
                    if (parent.isEmpty()) newName else "$parent/$newName"
                // For example, parentId "1234-5678:" (a volume root) gives "1234-5678:Trips2", and
                // "1234-5678:DCIM" gives "1234-5678:DCIM/Trips2".
                val plannedId =
                    if (parentId.endsWith(':')) "$parentId$newName" else "$parentId/$newName"
                // The ticket is prepared before the provider call and holds both the old and the
                // planned root and URI.
                ticket =
                    AlbumRenameRecovery.prepare(
                        context, oldRoot, plannedRoot, documentUri,
                        DocumentsContract.buildDocumentUriUsingTree(tree, plannedId),
                    )
                val renamed =
                    DocumentsContract.renameDocument(resolver, documentUri, newName)
                        ?: return FolderRenameResult(
                            false,
                            "The SD provider declined the rename",
                        )
                renamedUri = renamed
                // The final name is taken from the last segment of the returned document id, after
                // the last '/' and then the last ':'.
                newName =
                    DocumentsContract.getDocumentId(renamed)
                        .substringAfterLast('/')
                        .substringAfterLast(':')
                // Prefer the provider's display name when it can be read
                newName =
                    runCatching {
                        context.contentResolver.query(
                            renamed,
                            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                            null, null, null,
                        )?.use { if (it.moveToFirst()) it.getString(0) else null }
                    }.getOrNull() ?: newName
            } else if (!hasAllFilesAccess() || source == null || !source.isDirectory || fileDestination == null) {
                return FolderRenameResult(
                    false,
                    "Grant access to this folder\u2019s parent before renaming",
                )
            } else {
                if (fileDestination.exists()) {
                    return FolderRenameResult(false, "A folder with that name already exists")
                }
                ticket =
                    AlbumRenameRecovery.prepare(context, oldRoot, fileDestination.absolutePath)
                // File.renameTo reports failure by returning false instead of throwing.
                if (!source.renameTo(fileDestination)) {
                    return FolderRenameResult(
                        false,
                        "Could not rename the folder",
                    )
                }
            }
        } catch (_: SecurityException) {
            return FolderRenameResult(
                false,
                "Folder access was denied; grant its parent folder again",
            )
        } catch (error: Exception) {
            return FolderRenameResult(
                false,
                error.message ?: "Folder rename failed",
            )
        }
        val newRoot = relocation?.absolutePath ?: run {
            if (parent.isEmpty()) newName else "$parent/$newName"
        }
        if (relocation == null) {
            // Instant upload is told about in-place renames only, not relocations.
            SyncInstantUpload.renamed(context, listOf(oldRoot, newRoot))
        }
        // The new document id comes from the relocated path, then from the id the provider
        // returned, then from the old id with its last segment replaced.
        val newDocId = relocation
            ?.let { FolderRenamePaths.documentId(it.path, primary!!) }
            ?: renamedUri?.let { DocumentsContract.getDocumentId(it) }
            ?: oldDocumentId?.let {
                // With no '/' the parent falls back to the volume prefix. So "1234-5678:Trips"
                // gives "1234-5678:NewName", and "1234-5678:DCIM/Trips" gives
                // "1234-5678:DCIM/NewName".
                val documentParent = it.substringBeforeLast('/', missingDelimiterValue = it.substringBefore(':') + ':')
                if (documentParent.endsWith(':')) "$documentParent$newName" else "$documentParent/$newName"
            }
        var metadataRecoveryPending = false
        try {
            // Both rename branches set the ticket before reaching this point, so checkNotNull
            // holds. A failure here does not undo the folder rename; it only marks the result as
            // pending.
            AlbumRenameRecovery.finish(
                context,
                checkNotNull(ticket),
                newRoot,
                renamedUri,
            )
        } catch (metadataFailure: Exception) {
            Log.e(
                "AlbumRenameRecovery",
                "Folder renamed; album metadata recovery retained",
                metadataFailure,
            )
            metadataRecoveryPending = true
        }
        FileVisibilityAliases.rebase(context, oldRoot, newRoot)
        var warnings = 0
        val changedMediaItems = mutableListOf<MediaItemObj>()
        try {
            album.mediaItems.forEach { mediaItem ->
                val oldMediaRoot = mediaItem.folderPath ?: return@forEach
                val newMediaRoot =
                    FolderRenamePaths
                        .rebase(oldMediaRoot, oldRoot, newRoot) ?: return@forEach
                try {
                    var replacement =
                        mediaItem.copy(
                            folderName = newMediaRoot.substringAfterLast('/'),
                            folderPath = newMediaRoot,
                        )
                    val uri = mediaItem.uri
                    if (
                        uri != null &&
                        uri.authority ==
                        "com.android.externalstorage.documents" &&
                        oldDocumentId != null &&
                        newDocId != null
                    ) {
                        // The document id is rebased from the old folder id to the new one. The
                        // URI is rebuilt on the item's existing tree, the id is recomputed from
                        // that URI, and metadata is read again.
                        val currentUriDocId =
                            DocumentsContract.getDocumentId(uri)
                        val updatedDocId =
                            FolderRenamePaths.rebase(
                                currentUriDocId,
                                oldDocumentId,
                                newDocId,
                            ) ?: return@forEach
                        val updatedUri =
                            DocumentsContract.buildDocumentUriUsingTree(uri, updatedDocId)
                        replacement =
                            readMediaMetadata(
                                context,
                                replacement.copy(
                                    id = MediaIdentity.externalId(updatedUri.toString()),
                                    uri = updatedUri,
                                ),
                                document = true,
                            )
                    } else if (newMediaRoot.startsWith('/')) {
                        val oldPath =
                            File(oldMediaRoot, mediaItem.nameRaw.orEmpty()).absolutePath
                        val newPath =
                            File(
                                newMediaRoot,
                                mediaItem.nameRaw.orEmpty(),
                            ).absolutePath
                        val released =
                            withTimeoutOrNull(10_000L) {
                                context.scanPaths(
                                    oldPath,
                                    newPath,
                                )
                            }
                        val scannedUri: Uri =
                            released ?: Uri.fromFile(
                                File(newPath),
                            )
                        replacement =
                            replacement.copy(
                                id =
                                    if (released != null) {
                                        // A completed scan keeps the item's original id, so
                                        // favorites and pins stay attached to the same identity.
                                        mediaItem.id
                                    } else {
                                        MediaIdentity.externalId(scannedUri.toString())
                                    },
                                uri = scannedUri,
                            )
                        if (released != null) {
                            replacement = readMediaMetadata(context, replacement, document = false)
                        } else {
                            warnings++
                        }
                    }
                    // Pairs are added old first, then replacement, so the list alternates between
                    // before and after.
                    changedMediaItems += mediaItem
                    changedMediaItems += replacement
                    // Pins are remapped under the shared media lock.
                    FavoritePinPolicy.mediaLock.withLock {
                        PinStore.remapMedia(context, mediaItem, replacement)
                    }
                    MusicCoverStore.renamed(context, mediaItem.uri.toString(), replacement.uri.toString())
                    favorites.updateRenamedFavorite(mediaItem.id, replacement)
                    remapVisibilityAfterMutation(context, mediaItem.id, replacement.id)
                } catch (_: Exception) {
                    warnings++
                }
            }
        } finally {
            // Both caches are cleared even if the loop throws, so no stale folder tree remains.
            MediaItemsCache.clear(context)
            AlbumsCache.removeFolderTree(context, oldRoot)
        }
        return FolderRenameResult(
            true,
            if (metadataRecoveryPending) {
                context.getString(R.string.folder_metadata_recovery_pending)
            } else {
                "Folder renamed"
            },
            warnings,
            changedMediaItems,
            metadataRecoveryPending,
        )
    } finally {
        // This runs on every exit, including early failures after prepare, but only when a ticket
        // was created.
        ticket?.let { AlbumRenameRecovery.release(context) }
    }
}
