package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import app.iso.gk.model.Album
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One process-wide lock, so every album rename or move waits for the one before it.
 */
private val folderRenameMutex = Mutex()

/** Renames the folder behind [album] to [newName], or moves it to [relocation]; renames never run concurrently. */
suspend fun renameAlbum(
    context: Context,
    album: Album,
    newName: String,
    relocation: File? = null
): FolderRenameResult {
    // The return inside the inline withLock leaves renameAlbum directly, and the lock is released
    // on the way out.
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

    // Trailing slashes are trimmed so the path compares equal to each media item's folderPath.
    val oldRoot = album.folderPath?.trimEnd('/') ?: return@withContext FolderRenameResult(false, "Missing folder location")
    if (RecycleBinUtil.isRecycleBinAlbum(album)) {
        return@withContext FolderRenameResult(false, "Recycle Bin cannot be renamed")
    }

    val sampleDocument = album.mediaItems.firstOrNull {
        it.folderPath == oldRoot && it.uri?.authority == "com.android.externalstorage.documents" &&
            DocumentsContract.isDocumentUri(context, it.uri)
    }?.uri
    val primary = Environment.getExternalStorageDirectory().absolutePath
    val oldDocId = when {
        oldRoot.startsWith('/') -> FolderRenamePaths.documentId(oldRoot, primary)
        sampleDocument != null -> FolderRenamePaths.parentDocumentId(DocumentsContract.getDocumentId(sampleDocument))
        else -> null
    }
    val parentDocId = oldDocId?.let(FolderRenamePaths::parentDocumentId)
    // A document with no parent is a storage root.
    if (oldDocId != null && parentDocId == null) {
        return@withContext FolderRenameResult(false, "Storage roots cannot be renamed")
    }

    val roots = SettingsSharedPrefs.getExternalMediaTreeUris(context) +
        listOfNotNull(SettingsSharedPrefs.getSdCardTreeUri(context), sampleDocument)
    val grantedRoots = (roots + context.contentResolver.persistedUriPermissions.filter { it.isWritePermission }.map { it.uri }).distinct()
    // A saved tree grant at or inside this folder would point at a stale path after the rename.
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
    // The grant must strictly contain the folder so its parent can be written. URIs that are not
    // trees fail in getTreeDocumentId and are skipped.
    val treeUri = if (oldDocId == null) null else grantedRoots.firstOrNull {
        it.authority == "com.android.externalstorage.documents" &&
            runCatching { FolderRenamePaths.isStrictDescendant(oldDocId, DocumentsContract.getTreeDocumentId(it)) }
                .getOrDefault(false)
    }
    val oldFolder = oldRoot.takeIf { it.startsWith('/') }?.let(::File)
    val newFolder = relocation ?: oldFolder?.parentFile?.let { File(it, newName) }
    // Renaming to the current name succeeds without touching storage.
    if (relocation == null &&
        (oldFolder?.name == newName || (!oldRoot.startsWith('/') && oldRoot.substringAfterLast('/') == newName))
    ) {
        return@withContext FolderRenameResult(true, "Folder name unchanged")
    }

    val favoritesRepo = EntryPointAccessors.fromApplication(
        context.applicationContext, FolderMutationDependencies::class.java
    ).favorites()
    // Once the on-disk work starts, it runs to the end even if the caller is cancelled.
    withContext(NonCancellable) {
        renameFolderOnDisk(
            newName, relocation, treeUri, oldDocId, parentDocId, context, oldRoot,
            oldFolder, newFolder, album, favoritesRepo, primary
        )
    }
}
