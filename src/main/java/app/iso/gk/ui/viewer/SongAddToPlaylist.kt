/*
 * Adapts a song state's add-to-playlist action to a no-argument callback.
 */
package app.iso.gk.ui.viewer

internal class SongAddToPlaylist(private val song: MusicQueueUi.SongState) : Function0<Unit> {
    override fun invoke() {
        song.addToPlaylist()
    }
}
