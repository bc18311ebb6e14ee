/*
 * Stops the now-playing song state from observing when its effect is disposed.
 */
package app.iso.gk.ui.viewer

import androidx.compose.runtime.DisposableEffectResult

class NowSongDisposable(private val nowSong: MusicQueueUi.SongState) : DisposableEffectResult {
    override fun dispose() {
        nowSong.stopObserving()
    }
}
