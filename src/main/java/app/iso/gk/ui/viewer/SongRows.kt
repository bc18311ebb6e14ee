/*
 * Supplies the queue sheet with rows from a mutable ordered list of media items, while a separate
 * unsorted list is used only to resolve positions when a row is opened. Binding fills a row's name
 * and detail and wires its settings, play and open actions. Moves reorder the list in place and
 * persist the new order. Every position argument indexes the ordered list.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import app.iso.gk.model.MediaItemObj

class SongRows internal constructor(
    private val ordered: MutableList<MediaItemObj>,
    private val context: Context,
    private val nameOf: (MediaItemObj) -> String,
    private val title: String,
    private val onSettings: (MediaItemObj) -> Unit,
    private val onOpen: (Int) -> Unit,
    private val items: List<MediaItemObj>
) : MusicQueueUi.Songs() {

    override val count: Int
        get() = ordered.size

    override fun bind(state: MusicQueueUi.SongState, position: Int) {
        val mediaItemObj = ordered[position]
        state.name.text = nameOf(mediaItemObj)
        val detail = state.detail
        val folderPath = mediaItemObj.folderPath
        // Items without a folder path show the sheet title instead.
        detail.text = folderPath ?: title
        state.bind(mediaItemObj, { onSettings(mediaItemObj) }, {
            val music = ViewerMusicBridge.music
            // With no player connected, a tap starts the queue at this row. Tapping the current
            // item toggles pause, and tapping any other item restarts the queue there.
            if (music == null) {
                MusicQueue.play(context, ordered, position)
            } else if (music.currentMediaItem?.mediaId == mediaItemObj.uri?.toString()) {
                if (music.isPlaying) {
                    music.pause()
                } else {
                    music.play()
                }
            } else {
                MusicQueue.play(context, ordered, position)
            }
            state.updatePlayback()
        })
        state.onOpen = {
            // Position of this song in the unsorted list, or -1 if it is not there.
            val it = items.iterator()
            var i = 0
            while (true) {
                if (!it.hasNext()) {
                    i = -1
                    break
                } else if (it.next().uri == mediaItemObj.uri) {
                    break
                } else {
                    i++
                }
            }
            onOpen(i)
        }
    }

    override fun move(from: Int, to: Int): Boolean {
        // The item is removed and then inserted, so moving 0 to 2 in [a, b, c] gives [b, c, a].
        ordered.add(to, ordered.removeAt(from))
        MusicSongOrder.save(context, ordered)
        changed()
        return true
    }

    override fun searchText(position: Int): String {
        // The folder name is appended so searches match either field.
        return nameOf(ordered[position]) + " " + (ordered[position].folderName ?: "")
    }

    override fun titleAt(position: Int): String {
        return nameOf(ordered[position])
    }

    override fun keyAt(position: Int): String {
        return ordered[position].uri.toString()
    }

    override fun durationAt(position: Int): Long {
        return ordered[position].duration
    }
}
