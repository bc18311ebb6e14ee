/*
 * Holds the last queue given to the player and starts playback of a chosen track from a list. play
 * builds a local applyTo step. It runs that step directly on ViewerMusicBridge.music when it
 * exists, and otherwise on a MediaController connected asynchronously to MusicPlaybackService.
 * applyTo either toggles the current track or replaces the whole playlist.
 */
package app.iso.gk.ui.viewer

import android.content.ComponentName
import android.content.Context
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.iso.gk.model.MediaItemObj

/** Current music queue; starts playback of a track list on the shared player or a media controller. */
object MusicQueue {
    /**
     * Replaced on each new queue load with the filtered, ordered track list; a play/pause toggle
     * leaves it as it was.
     */
    var items: List<MediaItemObj> = emptyList()

    fun play(context: Context, tracks: List<MediaItemObj>, index: Int) {
        val item = tracks.getOrNull(index) ?: return
        val selected = item.uri ?: return
        fun applyTo(player: Player) {
            // Same track already loaded: toggle play/pause.
            if (player.currentMediaItem?.mediaId == selected.toString()) {
                if (player.isPlaying) player.pause() else player.play()
                return
            }
            // Tracks without a URI are removed before ordering, so the start index is looked up by
            // URI in the result rather than reusing index.
            val playable = MusicSongOrder.apply(context, tracks.filter { it.uri != null })
            items = playable
            player.setMediaItems(playable.map {
                MediaItem.Builder()
                    .setMediaId(it.uri.toString())
                    .setUri(it.uri!!)
                    .setMediaMetadata(MediaMetadata.Builder().setDisplayTitle(it.nameRaw ?: it.name).build())
                    .build()
            }, playable.indexOfFirst { it.uri == selected }, 0L)
            player.prepare(); player.play()
        }
        // Use the already-running player when there is one.
        ViewerMusicBridge.music?.let { applyTo(it); return }
        // Otherwise connect to the playback service through a media controller.
        val app = context.applicationContext
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, MusicPlaybackService::class.java))).buildAsync()
        future.addListener({
            try {
                // get throws if the controller failed to connect; the controller is released
                // afterwards in either case.
                applyTo(future.get())
            } catch (e: Exception) {
                Toast.makeText(app, "Music player could not start", Toast.LENGTH_SHORT).show()
            } finally {
                MediaController.releaseFuture(future)
            }
        }, ContextCompat.getMainExecutor(app))
    }
}
