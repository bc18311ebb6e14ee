package app.iso.gk.ui.viewer

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.core.content.ContextCompat
import app.iso.gk.R
import app.obvoto.shared.controls.MusicPlaybackButton
import app.obvoto.shared.controls.MusicSongActions
import com.google.android.material.color.MaterialColors

object MusicQueueUi {
    /**
     * Holds its text in Compose state, so composables that read text recompose when it is set.
     */
    class Label {
        private var value by mutableStateOf("")

        var text: CharSequence
            get() = value
            set(text) {
                // Stored as a String, so any spans or styling on the assigned CharSequence are
                // dropped and the getter always returns a plain String.
                value = text.toString()
            }
    }

    class SongState {
        val artworkUri = mutableStateOf("")
        val title = mutableStateOf("")
        val metadata = mutableStateOf("")
        val duration = mutableStateOf("")
        val timelinePosition = mutableIntStateOf(0)
        val timelineDuration = mutableIntStateOf(0)
        val active = mutableStateOf(false)
        val playing = mutableStateOf(false)
        val current = mutableStateOf(false)
        val expanded = mutableStateOf(false)
        val favoriteEnabled = mutableStateOf(true)
        val favoriteSelected = mutableStateOf(false)
        val previous = mutableStateOf<TransportAction?>(null)
        val next = mutableStateOf<TransportAction?>(null)
        val pinned = mutableStateOf(false)
        val settingsVisible = mutableStateOf(false)
        /**
         * Callbacks start as no-op lambdas, so the toggle and add methods below can be called
         * before real handlers are assigned.
         */
        val onFavoriteToggle = mutableStateOf({})
        val onAddToPlaylist = mutableStateOf({})
        val onSettings = mutableStateOf({})
        val onPin = mutableStateOf({})
        val onPlay = mutableStateOf({})
        val onTimelineSeek = mutableStateOf<(Int) -> Unit>({})
        val playVisible = mutableStateOf(false)
        val artworkLoading = mutableStateOf(false)
        val artworkContentDescription = mutableStateOf("")

        fun toggleFavorite() = onFavoriteToggle.value()

        fun togglePin() = onPin.value()

        fun addToPlaylist() = onAddToPlaylist.value()
    }

    class TransportAction(
        val icon: Int,
        val label: String,
        val action: () -> Unit,
    ) {
        /**
         * Compose state, so flipping it after construction updates the button that shows this
         * action.
         */
        var enabled by mutableStateOf(true)
    }

    class LayoutState {
        val controlScale = mutableFloatStateOf(0f)
        val artInSong = mutableStateOf(false)
        var favoriteEnabled by mutableStateOf(true)
        var favoriteSelected by mutableStateOf(false)
        val pinText = mutableStateOf("")
        val pinSelected = mutableStateOf(false)
        val settingsDescription = mutableStateOf("")
        var pinned by mutableStateOf(false)
        var settingsVisible by mutableStateOf(false)
        val actionCompact = mutableStateOf(false)
        var playVisible by mutableStateOf(false)
        val layoutStyle = mutableIntStateOf(0)
        var previous by mutableStateOf<TransportAction?>(null)
        var next by mutableStateOf<TransportAction?>(null)
        val playLabel = mutableStateOf("")
        val songContentDescription = mutableStateOf("")
        /**
         * Unlike SongState, these callbacks default to null; callers must null-check before
         * invoking.
         */
        val onFavoriteToggle = mutableStateOf<(() -> Unit)?>(null)
        val onAddToPlaylist = mutableStateOf<(() -> Unit)?>(null)
        val onPin = mutableStateOf<(() -> Unit)?>(null)
        var onSettings by mutableStateOf<(() -> Unit)?>(null)
    }

    // Action row of a queued song: favorite, pin, add to playlist, settings and transport buttons.
    @Composable
    private fun SongActions(layout: LayoutState, nowPlaying: Boolean, name: Label, result: SongState, c: Context) {
        // The settings slot is passed as null when hidden, rather than as a disabled button.
        val settings: (@Composable () -> Unit)? = if (layout.settingsVisible) {
            {
                MusicPlaybackButton(
                    "Song settings \u00b7 " + name.text,
                    { layout.onSettings?.invoke() },
                    hoverColor = Color(ContextCompat.getColor(c, R.color.media_hover)),
                ) {
                    Icon(
                        painterResource(R.drawable.ic_more),
                        null,
                        Modifier.fillMaxSize(),
                        Color(MaterialColors.getColor(c, android.R.attr.textColorPrimary, -1)),
                    )
                }
            }
        } else {
            null
        }
        // Read into a local because a delegated state property cannot be smart-cast to non-null;
        // the lambda then captures this composition's value.
        val previous = layout.previous
        val previousAction: (@Composable () -> Unit)? = if (previous == null) {
            null
        } else {
            { transportAction(c, previous) }
        }
        // Play is offered only for the song that is now playing and only when playVisible is also
        // set.
        val play: (@Composable () -> Unit)? = if (nowPlaying && layout.playVisible) {
            { playAction(c, layout) }
        } else {
            null
        }
        val next = layout.next
        val nextAction: (@Composable () -> Unit)? = if (next == null) {
            null
        } else {
            { transportAction(c, next) }
        }
        MusicSongActions(
            {
                MusicPlaybackButton(
                    (if (layout.favoriteSelected) "Remove favorite" else "Favorite") + " \u00b7 " + name.text,
                    result::toggleFavorite,
                    enabled = layout.favoriteEnabled,
                    selected = layout.favoriteSelected,
                    hoverColor = Color(ContextCompat.getColor(c, R.color.media_hover)),
                ) {
                    Icon(
                        painterResource(if (layout.favoriteSelected) R.drawable.ic_favorites else R.drawable.ic_not_favorite),
                        null,
                        Modifier.fillMaxSize(),
                        Color(MaterialColors.getColor(c, android.R.attr.textColorPrimary, -1)),
                    )
                }
            },
            {
                MusicPlaybackButton(
                    c.getString(if (layout.pinned) R.string.unpin else R.string.pin) + " \u00b7 " + name.text,
                    result::togglePin,
                    selected = layout.pinned,
                    hoverColor = Color(ContextCompat.getColor(c, R.color.media_hover)),
                ) {
                    Icon(
                        painterResource(if (layout.pinned) R.drawable.ic_unpin else R.drawable.ic_pin),
                        null,
                        Modifier.fillMaxSize(),
                        Color(MaterialColors.getColor(c, android.R.attr.textColorPrimary, -1)),
                    )
                }
            },
            {
                MusicPlaybackButton(
                    "Add to playlist \u00b7 " + name.text,
                    result::addToPlaylist,
                    hoverColor = Color(ContextCompat.getColor(c, R.color.media_hover)),
                ) {
                    Icon(
                        painterResource(R.drawable.ic_music_playlist_add),
                        null,
                        Modifier.fillMaxSize(),
                        Color(MaterialColors.getColor(c, android.R.attr.textColorPrimary, -1)),
                    )
                }
            },
            settings,
            previousAction,
            play,
            nextAction,
        )
    }
}
