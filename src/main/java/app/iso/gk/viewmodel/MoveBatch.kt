/*
 * Runs moveItems while holding MoveQueue's shared transfer lock, so it never overlaps other work
 * holding that lock.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MoveQueue

import kotlinx.coroutines.sync.withLock

internal suspend fun MoveMediaViewModel.moveBatch(
    items: List<MediaItemObj>,
    targetFolderPath: String,
    albumName: String
): Int {
    return MoveQueue.transferLock.withLock {
        moveItems(items, targetFolderPath, albumName)
    }
}
