/*
 * Loads media from a single granted tree URI through the view model's external-folder loader.
 */
package app.iso.gk.viewmodel

import android.net.Uri
import app.iso.gk.model.MediaItemObj

suspend fun discoverGrantedFolder(model: LibraryViewModel, treeUri: Uri): List<MediaItemObj> =
    model.loadExternalFolderMediaItems(listOf(treeUri))
