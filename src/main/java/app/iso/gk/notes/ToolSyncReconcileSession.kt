/*
 * Runs a tool-sync reconcile for one owner inside the repository's toolSyncSession. The function
 * builds a suspend block that reconciles the tool root derived from the owner pair, then hands
 * that block to the session to run.
 */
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
    // Building the block does no work; the reconcile only happens when the session invokes it.
    repository.toolSyncSession(
        reconcileBlock(owner, c, repository, favoritesDatabase, this)
    )
}

/** The reconcile of [owner]'s tool root (profile, kind), as the block [NotesRepository.toolSyncSession] runs. */
private fun reconcileBlock(
    owner: Pair<String, String>,
    c: Context,
    repository: NotesRepository,
    favoritesDatabase: GalleryDatabase?,
    scope: CoroutineScope,
): suspend () -> Unit = {
    ToolSyncData.reconcile(c, ToolSyncData.root(c, owner.first, owner.second).path, repository, favoritesDatabase)
}
