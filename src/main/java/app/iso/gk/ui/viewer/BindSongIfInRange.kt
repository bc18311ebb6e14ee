/*
 * Binds a song to its entry's source row when that index exists.
 */
package app.iso.gk.ui.viewer

internal fun bindSongIfInRange(entry: MusicQueueUi.Entry, source: MusicQueueUi.Songs, song: MusicQueueUi.SongState) {
    if (entry.sourceIndex < source.count) {
        source.bind(song, entry.sourceIndex)
    }
}
