package app.iso.gk.ui.viewer

import androidx.activity.result.ActivityResult
import app.iso.gk.utils.MoveQueue

/** Applies a Move Queue result: drops the transferred items (from the
        [MoveQueue] request, or the moved-ID extra) from the player and the local queue,
        refreshes, and finishes once the player is empty. */
internal suspend fun MusicPlayerActivity.handleTransferResult(result: ActivityResult) {
    // Zero doubles as "no request"; a missing result intent also yields zero.
    val req = result.data?.getLongExtra("move_queue_request_id", 0L) ?: 0L
    val moved = if (req != 0L) MoveQueue.await(req)
                else result.data?.getLongArrayExtra("app.iso.gk.MOVED_IDS")?.toSet() ?: emptySet()
    if (moved.isEmpty()) return
    val transferredUris = MusicQueue.items.filter { it.id in moved }.map { it.uri.toString() }.toSet()
    val player = controller ?: ViewerMusicBridge.music
    // Walks backward so each removal leaves the lower indices still to visit unchanged.
    if (player != null) for (i in player.mediaItemCount - 1 downTo 0) {
        if (player.getMediaItemAt(i).mediaId in transferredUris) player.removeMediaItem(i)
    }
    MusicQueue.items = MusicQueue.items.filter { it.id !in moved }
    queueSettingsSong = null
    favoriteUri = null
    refresh()
    // Finishes only when a player exists and nothing remains in it.
    if (player != null && player.mediaItemCount == 0) finish()
}
