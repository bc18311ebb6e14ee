/*
 * Moves the view model's pending items to its pending target folder under the named album,
 * returning what moveItems returns.
 */
package app.iso.gk.viewmodel

internal suspend fun MoveMediaViewModel.beginMoveRequest(album: String): Int {
    return moveItems(pendingMoveItems, pendingTargetFolderPath, album)
}
