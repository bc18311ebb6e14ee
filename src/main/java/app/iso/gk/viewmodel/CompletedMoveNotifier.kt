/*
 * Sends the view model's completed move ids to CrossAlbumSelection as a set, so duplicates
 * collapse.
 */
package app.iso.gk.viewmodel

import app.iso.gk.utils.CrossAlbumSelection

internal fun MoveMediaViewModel.notifyCrossAlbumCompleted() {
    CrossAlbumSelection.completed(completedMoveIds.toSet())
}
