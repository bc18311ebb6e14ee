/*
 * Wraps showMusicAlbums as a zero-argument function object, usable as () -> Unit.
 */
package app.iso.gk.ui.viewer


internal class ShowMusicAlbumsReference(
    private val activity: MusicPlayerActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showMusicAlbums()
    }
}
