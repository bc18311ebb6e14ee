/*
 * Adapts a song state's pin toggle to a no-argument callback.
 */
package app.iso.gk.ui.viewer

internal class SongPinToggle(private val song: MusicQueueUi.SongState) : Function0<Unit> {
    override fun invoke() {
        song.togglePin()
    }
}
