/*
 * Adapts a song state's favorite toggle to a no-argument callback.
 */
package app.iso.gk.ui.viewer

internal class SongFavoriteToggle(private val song: MusicQueueUi.SongState) : Function0<Unit> {
    override fun invoke() {
        song.toggleFavorite()
    }
}
