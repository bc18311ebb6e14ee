package app.iso.gk.ui.viewer

import android.content.Context
import android.net.Uri
import androidx.media3.common.ForwardingSimpleBasePlayer
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.util.UnstableApi
import app.iso.gk.utils.MusicArtwork
import app.iso.gk.utils.MusicCoverStore

/** Overrides only the state, filling in title, artist and cover artwork for the session. */
@UnstableApi
class MusicSessionPlayer(
    private val context: Context,
    player: Player,
) : ForwardingSimpleBasePlayer(player) {

    /**
     * The cover is cached by file path, so the file is read again only when the path changes or the
     * cover is refreshed, not on every state query.
     */
    private var customPath: String? = null
    private var customBytes: ByteArray? = null

    override fun getState(): SimpleBasePlayer.State {
        val state = super.getState()
        val source = player.mediaMetadata
        val item = player.currentMediaItem
        val file = MusicCoverStore.file(context, item?.mediaId.orEmpty())
        // Also true when the new item has no cover file: the path becomes null and the cached
        // bytes are cleared.
        if (customPath != file?.path) {
            customPath = file?.path
            // Covers larger than 1 MiB are skipped.
            customBytes = file
                ?.runCatching { takeIf { it.length() <= 1_048_576L }?.readBytes() }
                ?.getOrNull()
        }
        val metadata = source.buildUpon()
            .setTitle(
                source.title?.takeIf { it.isNotBlank() }
                    ?: source.displayTitle
                    ?: item?.mediaMetadata?.displayTitle
                    ?: "Audio file",
            )
            .setArtist(source.artist?.takeIf { it.isNotBlank() })
            .apply {
                val cover = customBytes
                if (cover != null) {
                    setArtworkData(cover, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                    // A custom cover replaces any artwork URI from the source, so only the stored
                    // cover is shown.
                    setArtworkUri(null)
                } else if (source.artworkData == null && source.artworkUri == null) {
                    // The bundled placeholder is used only when the source carries no artwork of
                    // its own.
                    setArtworkUri(
                        Uri.parse(
                            "android.resource://${context.packageName}/" +
                                MusicArtwork.resource(item?.mediaId.orEmpty()),
                        ),
                    )
                }
            }
            .build()
        // The wrapped player's timeline and tracks are reused, with only the metadata swapped for
        // the rebuilt one.
        return state.buildUpon()
            .setPlaylist(player.currentTimeline, player.currentTracks, metadata)
            .build()
    }

    /**
     * Makes the session query the state again, so title, artist and artwork are rebuilt.
     */
    fun refreshCover() {
        customPath = null
        customBytes = null
        invalidateState()
    }
}
