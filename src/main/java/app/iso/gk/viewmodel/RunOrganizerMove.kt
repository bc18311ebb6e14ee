/*
 * Runs an organizer move with notifications: progress is shown first, then moveItems runs, and the
 * finally block posts the outcome and clears organizer progress even if the move throws.
 */
package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.AutoOrganizeActivity
import app.iso.gk.utils.MoveNotificationHelper
import app.iso.gk.utils.TransferProgress

internal suspend fun MoveMediaViewModel.runOrganizerMove(
    app: Application,
    copy: Boolean,
    items: List<MediaItemObj>,
    destination: String,
    organizerHistory: Boolean
): Set<Long> {
    MoveNotificationHelper.showProgress(
        app,
        progressMoved,
        progressTotal,
        pendingAlbumName,
        copy
    )
    try {
        moveItems(items, destination, pendingAlbumName)
    } finally {
        finishTransfer()
        val moved = completedMoveIds.size
        // History is marked unread only when something moved and organizerHistory is set.
        if (moved > 0 && organizerHistory) {
            AutoOrganizeActivity.unread(app, true)
        }
        // A stop request shows the canceled notice in place of the completion notice.
        if (TransferProgress.shouldStop(transferProgressId)) {
            MoveNotificationHelper.showCanceled(app, copy)
        } else {
            MoveNotificationHelper.showComplete(app, moved, pendingAlbumName, copy)
        }
        // Failures are items neither moved nor skipped, so 10 items with 6 moved and 1 skipped
        // reports 3; nothing is reported after a stop.
        if (skippedFiles + moved < items.size && !TransferProgress.shouldStop(transferProgressId)) {
            MoveNotificationHelper.showFailure(
                app,
                items.size - moved - skippedFiles,
                pendingAlbumName,
                copy
            )
        }
        organizerProgress = null
        organizerCurrentFile = null
    }
    // Returns a new set copied from completedMoveIds.
    return completedMoveIds.toSet()
}
