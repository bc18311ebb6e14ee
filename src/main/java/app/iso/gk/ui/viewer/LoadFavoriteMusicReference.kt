/*
 * Wraps loadFavoriteMusic as a zero-argument function object, usable as () -> Unit.
 */
package app.iso.gk.ui.viewer


internal class LoadFavoriteMusicReference(
    private val activity: MusicPlayerActivity,
) : () -> Unit {
    override fun invoke() {
        activity.loadFavoriteMusic()
    }
}
