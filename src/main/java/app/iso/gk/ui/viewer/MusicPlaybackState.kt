package app.iso.gk.ui.viewer

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.Player

/**
 * Process-wide "now playing" snapshot that survives the Music activity, so the
 * reopened screen reflects the still-playing session. Emitted as an immutable value.
 */
object MusicPlaybackState {

    /**
     * ByteArray uses reference equality in the generated equals, so two snapshots with identical
     * artwork bytes compare unequal.
     */
    data class NowPlaying(
        val playing: Boolean,
        val title: String,
        val key: String,
        val artwork: ByteArray?,
        val artworkUri: Uri?,
        // Album title; empty when the track has no album.
        val album: String = ""
    )

    private val _current = MutableLiveData<NowPlaying?>(null)
    val current: LiveData<NowPlaying?> = _current

    /**
     * setValue must run on the main thread.
     */
    fun update(player: Player) {
        val md = player.mediaMetadata
        _current.value = NowPlaying(
            playing = player.isPlaying,
            title = md.title?.toString() ?: md.displayTitle?.toString() ?: "Music",
            key = player.currentMediaItem?.mediaId ?: "",
            // Cap embedded artwork at 8 MB to keep held memory bounded.
            artwork = md.artworkData?.takeIf { it.size <= 8 * 1024 * 1024 },
            artworkUri = md.artworkUri,
            album = md.albumTitle?.toString() ?: ""
        )
    }

    /**
     * Null means no session exists.
     */
    fun clear() { _current.value = null }
}
