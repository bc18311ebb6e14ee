/*
 * Wraps showSongOptions as a zero-argument function object, usable as () -> Unit.
 */
package app.iso.gk.ui.viewer


internal class ShowSongOptionsReference(
    private val activity: MusicPlayerActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showSongOptions()
    }
}
