package app.iso.gk.ui.viewer

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.obvoto.shared.controls.MusicPlaybackButton
import app.obvoto.shared.controls.MusicSongProgress
import app.obvoto.shared.controls.MusicSongSelection
import com.google.android.material.color.MaterialColors

object MusicQueueUi {

    class Label {
        private var value by mutableStateOf("")

        var text: CharSequence
            get() = value
            set(text) {
                // Stored as a String, so later edits to a mutable CharSequence such as a
                // StringBuilder don't show up in the label.
                value = text.toString()
            }
    }

    abstract class Songs {
        // Bumped whenever the song list changes so that observers recompose.
        var revision by mutableIntStateOf(0)
            private set

        abstract val count: Int
        abstract fun bind(state: SongState, position: Int)
        abstract fun durationAt(position: Int): Long
        abstract fun keyAt(position: Int): String
        abstract fun move(from: Int, to: Int): Boolean
        abstract fun searchText(position: Int): String
        abstract fun titleAt(position: Int): String

        /**
         * Call after any change to the list, or views keyed on revision keep showing the old rows.
         */
        fun changed() {
            revision++
        }
    }

    class TransportAction(
        val icon: Int,
        val label: String,
        val action: () -> Unit,
    ) {
        /**
         * Backed by Compose state, so toggling it redraws the button faded and unclickable.
         */
        var enabled by mutableStateOf(true)
    }

    @Composable
    private fun SongPlaySlot(layout: LayoutState, c: Context) {
        if (layout.playVisible) {
            Box(Modifier.size(48.dp)) {
                playAction(c, layout)
            }
        }
    }

    @Composable
    private fun SongSelectionSlot(layout: LayoutState, name: Label) {
        if (layout.selectionVisible) {
            MusicSongSelection(
                name.text.toString(),
                layout.selectionChecked,
                { layout.selectionToggle?.invoke() },
            )
        }
    }

    @Composable
    private fun SongProgressSlot(layout: LayoutState, name: Label, progress: PlaybackProgress) {
        if (layout.progressVisible) {
            MusicSongProgress(name.text.toString(), progress.progress, progress.max)
        }
    }

    @Composable
    private fun playAction(c: Context, layout: LayoutState) {
        MusicPlaybackButton(
            layout.playDescription,
            { layout.onPlay?.invoke() },
            currentSong = layout.currentSong,
            hoverColor = Color(ContextCompat.getColor(c, R.color.media_hover)),
        ) {
            Icon(
                painterResource(if (layout.playing) R.drawable.ic_pause else R.drawable.ic_play),
                null,
                Modifier.fillMaxSize(),
                Color(MaterialColors.getColor(c, android.R.attr.textColorPrimary, -1)),
            )
        }
    }

    @Composable
    private fun transportAction(c: Context, action: TransportAction) {
        MusicPlaybackButton(
            action.label,
            action.action,
            modifier = Modifier.alpha(if (action.enabled) 1.0f else 0.4f),
            enabled = action.enabled,
            hoverColor = Color(ContextCompat.getColor(c, R.color.media_hover)),
        ) {
            Icon(
                painterResource(action.icon),
                null,
                Modifier.fillMaxSize(),
                Color(MaterialColors.getColor(c, android.R.attr.textColorPrimary, -1)),
            )
        }
    }

    fun showSongs(
        c: Context,
        title: String,
        items: List<MediaItemObj>,
        name: (MediaItemObj) -> String,
        onSettings: (MediaItemObj) -> Unit,
        onOpen: (Int) -> Unit,
        onDismiss: () -> Unit,
    ): Sheet {
        // A mutable copy, so reordering through move() changes this sheet's list and never the
        // caller's items.
        val ordered = MusicSongOrder.apply(c, items).toMutableList()
        val rows = object : Songs() {
            override val count: Int get() = ordered.size
            override fun keyAt(position: Int): String = ordered[position].key.raw
            override fun titleAt(position: Int): String = name(ordered[position])
            // Each row's text starts with the sheet title, so a query matching the title matches
            // every row. Lowercased so a lowercased query compares without regard to case.
            override fun searchText(position: Int): String = listOf(
                title,
                ordered[position].title.orEmpty(),
                ordered[position].album.orEmpty(),
                ordered[position].albumArtist.orEmpty(),
            ).joinToString(" ").lowercase()
            override fun durationAt(position: Int): Long = ordered[position].durationMs
            override fun bind(state: SongState, position: Int) {
                state.album = MusicSongDisplay.artistAlbum(ordered[position])
                // The cover is looked up by the same raw key that keyAt() returns.
                state.cover = ordered[position].key.raw
            }
            override fun move(from: Int, to: Int): Boolean {
                // Only a move that succeeded bumps the revision; a rejected move leaves observers
                // alone.
                if (MusicSongOrder.move(c, ordered, from, to)) {
                    changed()
                    return true
                }
                return false
            }
        }
        return show(
            c,
            title,
            rows,
            "No songs",
            items.size,
            adPlacement = AdPlacement.MUSIC_ALBUM_SONG_LIST,
            onSongSettings = onSettings,
            onDismiss = onDismiss,
        )
    }
}
