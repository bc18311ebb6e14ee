/*
 * When a row leaves composition, drops it from the mounted map by key, stops its observation and
 * clears its artwork.
 */
package app.iso.gk.ui.viewer

import androidx.compose.runtime.DisposableEffectResult

internal class SongListDisposable(private val mounted: MutableMap<String, MusicQueueUi.SongState>, private val entry: MusicQueueUi.Entry, private val song: MusicQueueUi.SongState) : DisposableEffectResult {
    override fun dispose() {
        mounted.remove(entry.key)
        song.stopObserving()
        song.clearArtwork()
    }
}
