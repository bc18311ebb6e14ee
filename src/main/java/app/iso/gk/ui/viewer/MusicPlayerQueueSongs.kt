/*
 * Connects the media controller's playlist to the queue list UI. Each visible row position maps
 * through activity.queueRows to a controller index, and titles, keys, artists and playback state
 * are read from the controller's media item at that index. Durations, folders and stored metadata
 * come from MusicQueue.items, matched by comparing each URI string with the mediaId. Reordering
 * moves the item in the controller first, then rebuilds MusicQueue.items in the controller's order
 * and saves it, so both lists keep the same sequence.
 */
package app.iso.gk.ui.viewer

import android.net.Uri
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.offcanvas.MusicPlayerActionsSheet

internal class MusicPlayerQueueSongs(
    private val activity: MusicPlayerActivity
) : MusicQueueUi.Songs() {
    override val count get() = activity.queueRows.size
    /**
     * A row with no mapping, or no controller, gives an empty title instead of failing.
     */
    override fun titleAt(position: Int) = activity.queueRows.getOrNull(position)
        ?.let { index -> activity.controller?.getMediaItemAt(index)?.let(activity::trackTitle) }.orEmpty()
    override fun keyAt(position: Int) = activity.queueRows.getOrNull(position)
        ?.let { index -> activity.controller?.getMediaItemAt(index) }?.mediaId.orEmpty()

    /**
     * Title and artist are joined with a space, so a missing artist leaves a trailing space.
     */
    override fun searchText(position: Int): String {
        val title = titleAt(position)
        val artist = activity.queueRows.getOrNull(position)
            ?.let { index -> activity.controller?.getMediaItemAt(index)?.mediaMetadata?.artist?.toString() }
        return "$title ${artist.orEmpty()}"
    }

    override fun durationAt(position: Int): Long {
        val index = activity.queueRows.getOrNull(position) ?: return 0L
        val mediaId = activity.controller?.getMediaItemAt(index)?.mediaId
        // Duration falls back to 0 when no queued item has the same URI.
        return MusicQueue.items.firstOrNull { "${it.uri}" == mediaId }?.duration ?: 0L
    }

    override fun move(from: Int, to: Int): Boolean {
        val player = activity.controller ?: return false
        val fromPlayer = activity.queueRows.getOrNull(from) ?: return false
        val toPlayer = activity.queueRows.getOrNull(to) ?: return false
        // Shuffle is switched off so playback follows the list order being set.
        player.shuffleModeEnabled = false
        player.moveMediaItem(fromPlayer, toPlayer)
        // Mirror the controller's new order into the queue and persist it.
        val itemsByMediaId = MusicQueue.items.associateBy { "${it.uri}" }
        // Controller items with no matching entry in the old queue are left out of the rebuilt
        // list.
        MusicQueue.items = (0 until player.mediaItemCount).mapNotNull {
            itemsByMediaId[player.getMediaItemAt(it).mediaId]
        }
        MusicSongOrder.save(activity, MusicQueue.items)
        activity.refresh()
        return true
    }

    override fun bind(state: MusicQueueUi.SongState, position: Int) {
        // Unlike the other accessors, this indexes queueRows directly, so position must be in
        // range.
        val playerIndex = activity.queueRows[position]
        val player = activity.controller
        val item = player?.getMediaItemAt(playerIndex) ?: return
        state.name.text = activity.trackTitle(item)
        // A non-blank artist is shown; otherwise the folder is derived from the URI and any stored
        // folder path.
        state.detail.text = item.mediaMetadata.artist?.takeIf { it.isNotBlank() }
            ?: MusicLocation.folder(Uri.parse(item.mediaId), MusicQueue.items.firstOrNull { "${it.uri}" == item.mediaId }?.folderPath)
        // Metadata comes from the queue first, then from the favorite media if its URI matches,
        // and otherwise from a minimal item built from the mediaId.
        val itemMetadata = MusicQueue.items.firstOrNull { it.uri.toString() == item.mediaId }
            ?: activity.favoriteMedia?.takeIf { it.uri.toString() == item.mediaId }
            ?: MediaItemObj(uri = Uri.parse(item.mediaId), mediaType = 2)
        if (playerIndex == activity.controller?.currentMediaItemIndex) state.detail.text = "Now playing · ${state.detail.text}"
        state.bind(
            item = itemMetadata,
            onSettings = {
                activity.queueSettingsSong = itemMetadata
                MusicPlayerActionsSheet.show(activity.supportFragmentManager)
            },
            onPlay = {
                val current = activity.controller
                val index = current?.let { controller ->
                    (0 until controller.mediaItemCount)
                        .firstOrNull { controller.getMediaItemAt(it).mediaId == item.mediaId }
                }
                if (current != null && index != null) {
                    // The index is looked up by mediaId at tap time, so it stays correct after
                    // reordering. The current track toggles between pause and play, and any other
                    // track starts from its default position.
                    if (index == current.currentMediaItemIndex) {
                        if (current.isPlaying) current.pause() else current.play()
                    } else {
                        current.seekToDefaultPosition(index)
                        current.play()
                    }
                }
                // Keep the visible row aligned with the player immediately.
                state.updatePlayback()
            }
        )
        // Opening acts only if the bound index still holds the same mediaId, so a queue that
        // changed after binding is left alone.
        state.onOpen = {
            val current = activity.controller
            if (current != null && playerIndex < current.mediaItemCount && current.getMediaItemAt(playerIndex).mediaId == item.mediaId) {
                current.seekToDefaultPosition(playerIndex)
                current.play()
                activity.queueDialog?.dismiss()
            }
        }
    }
}
