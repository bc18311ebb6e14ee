package app.iso.gk.notes

import android.content.Context
import app.iso.gk.database.GalleryDatabase
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.runToolSyncReconcile(
    repository: NotesRepository,
    owner: Pair<String, String>,
    c: Context,
    favoritesDatabase: GalleryDatabase?
) {
    // The receiver scope goes into reconcileBlock, built before toolSyncSession is entered.
    repository.toolSyncSession(
        reconcileBlock(owner, c, repository, favoritesDatabase, this)
    )
}
