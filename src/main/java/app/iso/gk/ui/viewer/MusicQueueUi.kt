/*
 * Builds the song rows and the music queue bottom sheet, all drawn with Compose inside Android
 * views. Each row's observable data lives in a SongState: bind fills it from a MediaItemObj,
 * observe hooks it to the player from ViewerMusicBridge, the pin preferences and the favorites
 * view model, and the composables read its LayoutState, Label and PlaybackProgress fields, so any
 * change redraws the row. show wires a BottomSheetDialog around a now-playing SongState with
 * previous and next TransportActions, a search field and a sort chooser that both go through
 * showFilter to rebuild the Entry list, and a drag-reorder list whose moves are replayed into the
 * Songs source. Songs.revision signals source changes and makes the sheet filter again. Dismissal
 * tears down the ads, the tick callback and the composition.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.ui.SharedDialogSearchBack
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MusicArtwork
import app.iso.gk.utils.NameSearch
import app.iso.gk.utils.PinStore
import app.iso.gk.viewmodel.FavoritesViewModel
import app.obvoto.shared.controls.ChoiceDialog
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.MusicPlaybackButton
import app.obvoto.shared.controls.MusicSearch
import app.obvoto.shared.controls.MusicSongActions
import app.obvoto.shared.controls.MusicSongProgress
import app.obvoto.shared.controls.MusicSongRow
import app.obvoto.shared.controls.MusicSongSelection
import app.obvoto.shared.controls.MusicSortButton
import app.obvoto.shared.music.MusicQueueSort
import app.obvoto.shared.music.musicQueueOrder
import app.obvoto.shared.screens.MusicNowPlayingContent
import app.obvoto.shared.screens.MusicQueueContent
import app.obvoto.shared.screens.ReorderableList
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.color.MaterialColors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

object MusicQueueUi {
    /**
     * Caps the sheet content height as a fraction of screen height in dp: on an 800dp tall screen
     * the content may be at most 760dp.
     */
    private const val SHEET_HEIGHT_FRACTION = 0.95f

    /**
     * RecyclerView holder whose view is a LinearLayout hosting a ComposeView; all row data goes
     * through its SongState, and the members below only forward to that state.
     */
    class Row(val row: LinearLayout, val state: SongState) : RecyclerView.ViewHolder(row) {

        init {
            // Follow the hosting lifecycle only while the row is attached.
            row.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                // observe still runs with a null owner; then the favorites LiveData is not
                // observed, but the pin and player listeners are added and both playback and
                // action state are recomputed.
                override fun onViewAttachedToWindow(v: View) {
                    // findViewTreeLifecycleOwner returns null when no owner is set on the view
                    // tree.
                    state.observe(v.findViewTreeLifecycleOwner())
                }

                // Removes the listeners that observe added, so a detached or pooled row stops
                // reacting to player, pin and favorites changes until it is attached again.
                override fun onViewDetachedFromWindow(v: View) {
                    state.stopObserving()
                }
            })
        }

        val layout: LayoutState
            get() = state.layout

        val name: Label
            get() = state.name

        val detail: Label
            get() = state.detail

        val duration: Label
            get() = state.duration

        val artwork: MusicArtwork.Source?
            get() = state.artwork

        /**
         * A null callback hides the matching button, since SongState.bind derives the visibility
         * flags from whether each callback is present.
         */
        fun bind(item: MediaItemObj, onSettings: (() -> Unit)? = null, onPlay: (() -> Unit)? = null) {
            state.bind(item, onSettings, onPlay)
        }

        fun showSelection(visible: Boolean, checked: Boolean, toggle: () -> Unit) {
            state.showSelection(visible, checked, toggle)
        }

        fun updatePlayback() {
            state.updatePlayback()
        }

        fun clearArtwork() {
            state.clearArtwork()
        }
    }

    /**
     * Handle given back to callers of showSongs and show, exposing the dialog that was opened.
     */
    data class Sheet(val dialog: BottomSheetDialog)

    /**
     * Keeps text in Compose state, so any composable that reads text recomposes when it is set.
     */
    class Label {
        private var value by mutableStateOf("")

        var text: CharSequence
            get() = value
            set(text) {
                // Any CharSequence is flattened with toString, so styled spans are not kept.
                value = text.toString()
            }
    }

    /**
     * progress counts in units of max; updatePlayback sets max to 1000 on each call, so progress
     * is thousandths of the track. visibility holds View constants even though it is Compose
     * state.
     */
    class PlaybackProgress {
        var visibility by mutableStateOf(View.GONE)
        var progress by mutableStateOf(0)
        var max by mutableStateOf(1000)
    }

    /**
     * Every flag and callback a song row's composables read. Each one is Compose state, so writes
     * from bind, updatePlayback, refreshActions or showSelection redraw only the slots that read
     * them.
     */
    class LayoutState {
        var pinned by mutableStateOf(false)
        var favoriteSelected by mutableStateOf(false)
        var favoriteEnabled by mutableStateOf(false)
        var selectionChecked by mutableStateOf(false)
        var selectionToggle by mutableStateOf<(() -> Unit)?>(null)
        var selectionVisible by mutableStateOf(false)
        var progressVisible by mutableStateOf(false)
        var playVisible by mutableStateOf(false)
        var playing by mutableStateOf(false)
        var currentSong by mutableStateOf(false)
        var playDescription by mutableStateOf("")
        var onPlay by mutableStateOf<(() -> Unit)?>(null)
        var settingsVisible by mutableStateOf(false)
        var onSettings by mutableStateOf<(() -> Unit)?>(null)
        var previous by mutableStateOf<TransportAction?>(null)
        var next by mutableStateOf<TransportAction?>(null)
    }

    /**
     * Model of one song row. bind sets the song, observe and stopObserving attach and detach the
     * listeners, and refreshActions and updatePlayback derive the LayoutState flags from the
     * favorites list, PinStore and the current player.
     */
    class SongState(private val context: Context) {
        val layout = LayoutState()
        val name = Label()
        val detail = Label()
        val progress = PlaybackProgress()
        val duration = Label()
        /**
         * Assigned by bind and cleared by clearArtwork; the private setter keeps other code from
         * assigning it.
         */
        var artwork by mutableStateOf<MusicArtwork.Source?>(null)
            private set
        /**
         * Invoked by SongList when a row is clicked; a plain property, not Compose state, because
         * only the click handler reads it.
         */
        var onOpen: (() -> Unit)? = null
        /**
         * Null when the context chain has no FragmentActivity; then the favorite button stays
         * disabled and toggleFavorite returns early. The view model is scoped to the activity, so
         * every row under the same activity gets the same instance.
         */
        private val favorites = activity(context)?.let {
            ViewModelProvider(it)
                .get(FavoritesViewModel::class.java)
        }
        /**
         * Used only to listen for changes; the pinned flag itself is read through PinStore in
         * refreshActions.
         */
        private val pinPrefs =
            context.getSharedPreferences("ordered_pins", Context.MODE_PRIVATE)
        /**
         * Reacts only to the "media" key; changes to other keys in the same preferences file are
         * ignored.
         */
        private val pinListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "media" -> refreshActions()
            }
        }
        /**
         * key is the item's URI as a string and is compared with the player's mediaId in
         * updatePlayback; an item without a URI leaves key null, so that row never counts as
         * current.
         */
        private var song: MediaItemObj? = null
        private var key: String? = null
        /**
         * True while a favorite toggle is running; it blocks a second toggle and keeps the button
         * disabled until the posted reset in toggleFavorite.
         */
        private var busy = false
        /**
         * Supplies the coroutine scope for togglePin; null from stopObserving until the next
         * observe with an owner.
         */
        private var observingOwner: LifecycleOwner? = null
        /**
         * Remembered so stopObserving removes the listener from the same player it was added to,
         * even if ViewerMusicBridge.music points elsewhere by then.
         */
        private var observedPlayer: Player? = null
        /**
         * Any batch of player events triggers a full updatePlayback, whatever the events were.
         */
        private val playbackObserver = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = updatePlayback()
        }
        /**
         * Ignores the emitted list and recomputes the flags, which read the LiveData's current
         * value.
         */
        private val favoriteObserver = Observer<List<MediaItemObj>> { refreshActions() }

        /**
         * Hiding also clears the toggle, so no callback from an earlier bind stays referenced
         * while the checkbox is hidden.
         */
        fun showSelection(visible: Boolean, checked: Boolean, toggle: () -> Unit) {
            layout.selectionVisible = visible
            layout.selectionChecked = checked
            layout.selectionToggle = if (visible) toggle else null
        }

        fun clearArtwork() {
            artwork = null
        }

        /**
         * Calls stopObserving first, so a second observe without a detach does not stack
         * listeners. The player is read from ViewerMusicBridge at this moment; a player set later
         * is not followed until observe runs again. Both refreshes at the end catch changes made
         * while the row was not listening.
         */
        fun observe(owner: LifecycleOwner?) {
            stopObserving()
            observingOwner = owner
            pinPrefs.registerOnSharedPreferenceChangeListener(pinListener)
            observedPlayer = ViewerMusicBridge.music
            observedPlayer?.addListener(playbackObserver)
            if (owner != null) {
                favorites?.favorites?.observe(owner, favoriteObserver)
            }
            updatePlayback()
            refreshActions()
        }

        fun stopObserving() {
            pinPrefs.unregisterOnSharedPreferenceChangeListener(pinListener)
            observedPlayer?.removeListener(playbackObserver)
            observedPlayer = null
            favorites?.favorites?.removeObserver(favoriteObserver)
            observingOwner = null
        }

        /**
         * Derives three flags. Favorited means some item in the favorites value has the same id (a
         * null value counts as empty); enabled needs a bound song, a view model and no toggle
         * running; pinned means PinStore holds the song's MediaArrivals identity. With no bound
         * song all three are false.
         */
        private fun refreshActions() {
            val current = song
            val favorited = current != null &&
                favorites?.favorites?.value.orEmpty().any { it.id == current.id }
            layout.favoriteSelected = favorited
            layout.favoriteEnabled = current != null && favorites != null && !busy
            layout.pinned = current != null &&
                PinStore.media(context).contains(MediaArrivals.identity(current))
        }

        /**
         * Whether to pin or unpin is decided now from the store's current contents. The write and
         * the refresh then run in the owner's lifecycleScope, so while the state has no owner the
         * tap does nothing.
         */
        fun togglePin() {
            val current = song ?: return
            val identity = MediaArrivals.identity(current)
            val pin = !PinStore.media(context).contains(identity)
            observingOwner?.lifecycleScope?.launch {
                PinStore.updateMedia(context, listOf(current), pin)
                refreshActions()
            }
        }

        /**
         * busy stops overlapping toggles. The completion handler of the returned job may run off
         * the main thread, so resetting busy and the Compose flags is posted to the main looper.
         * It runs on success, failure or cancellation alike.
         */
        fun toggleFavorite() {
            val current = song ?: return
            val store = favorites ?: return
            if (busy) return
            busy = true
            layout.favoriteEnabled = false
            store.toggleFavorite(current).invokeOnCompletion {
                Handler(Looper.getMainLooper()).post {
                    busy = false
                    refreshActions()
                }
            }
        }

        /**
         * Does nothing until a song is bound.
         */
        fun addToPlaylist() {
            song?.let { MusicPlaylists.choose(context, it) }
        }

        /**
         * Order matters: song must be set before refreshActions reads it, and playVisible before
         * updatePlayback uses it for progressVisible. Duration is milliseconds shown as minutes
         * and seconds: 245000 gives 245 s, printed 4:05; hours are not split out, so 3725000 shows
         * 62:05. A zero or negative duration leaves the text blank. The name and detail labels are
         * not set here.
         */
        fun bind(item: MediaItemObj, onSettings: (() -> Unit)? = null, onPlay: (() -> Unit)? = null) {
            song = item
            key = item.uri?.toString()
            duration.text = if (item.duration > 0) {
                val total = item.duration / 1000
                String.format("%d:%02d", total / 60, total % 60)
            } else ""
            refreshActions()
            artwork = MusicArtwork.source(context, item)
            layout.playVisible = onPlay != null
            layout.settingsVisible = onSettings != null
            layout.onSettings = onSettings
            layout.onPlay = onPlay
            updatePlayback()
        }

        /**
         * A row is current when its key equals the player's current mediaId, and active when it is
         * also playing. The description reads like "Pause · name · Current song". Progress shows
         * only on the current row that has a play button, scaled to 0..1000: position 30000 of
         * duration 120000 gives 30000 * 1000 / 120000 = 250. The position is clamped into
         * 0..duration, and a negative or zero duration gives 0.
         */
        fun updatePlayback() {
            val player = ViewerMusicBridge.music
            val current = key != null && player?.currentMediaItem?.mediaId == key
            val active = current && player != null && player.isPlaying
            layout.currentSong = current
            layout.playing = active
            layout.playDescription = "${if (active) "Pause" else "Play"} · ${name.text}" +
                    if (current) " · Current song" else ""
            layout.progressVisible = current && layout.playVisible
            progress.visibility = if (layout.progressVisible) View.VISIBLE else View.GONE
            val total = player?.duration?.coerceAtLeast(0) ?: 0L
            progress.max = 1000
            progress.progress = if (current && total > 0L) {
                (player!!.currentPosition.coerceIn(0L, total) * 1000 / total).toInt()
            } else 0
        }
    }

    /**
     * A transport button for the now-playing panel; enabled is Compose state, so showUpdateNow can
     * change it and transportAction redraws with the new alpha and clickability.
     */
    class TransportAction(
        val icon: Int,
        val label: String,
        val action: () -> Unit,
    ) {
        var enabled by mutableStateOf(true)
    }

    /**
     * Abstract list shown by the sheet, addressed by positions 0 until count. After changing it,
     * callers call changed; revision is Compose state, so UpcomingTracks rebuilds its entries and
     * showSheetBody's effect filters again.
     */
    abstract class Songs {
        var revision by mutableIntStateOf(0)
            private set

        abstract val count: Int
        abstract fun keyAt(position: Int): String
        abstract fun titleAt(position: Int): String
        abstract fun searchText(position: Int): String
        abstract fun durationAt(position: Int): Long
        /** Fill [state]'s fields for [position]. */
        abstract fun bind(state: SongState, position: Int)
        /** false leaves the source untouched. */
        abstract fun move(from: Int, to: Int): Boolean

        fun changed() { revision++ }
    }

    /** Song states of the rows the list currently has mounted. */
    internal class VisibleSongs(val rows: () -> List<SongState>)

    /** One row of the list. Rows with a negative [sourceIndex] are not songs. */
    internal data class Entry(val key: String, val sourceIndex: Int, val adSlot: Int = -1)

    // Converts dp to whole pixels for the given context.
    private fun dp(c: Context, n: Int): Int =
        (n * c.resources.displayMetrics.density).toInt()

    // Walks the ContextWrapper chain up to the hosting FragmentActivity.
    private fun activity(c: Context): FragmentActivity? {
        /**
         * Stops when baseContext is the same object as the wrapper, so a self-wrapping context
         * cannot loop; a context that is neither an activity nor a wrapper gives null.
         */
        val result = c as? FragmentActivity ?: when (c) {
            is ContextWrapper -> c.baseContext.takeIf { it != c }?.let { activity(it) }
            else -> null
        }
        return result
    }

    /**
     * Builds a RecyclerView row with MATCH_PARENT width and WRAP_CONTENT height. Throws if the
     * context chain holds no FragmentActivity, since the theme needs it.
     */
    fun row(c: Context): Row {
        val root = LinearLayout(c).apply {
            layoutParams = RecyclerView.LayoutParams(-1, -2)
        }
        val owner = activity(c)
            ?: throw IllegalArgumentException("Music rows require an activity")
        val state = SongState(c)
        val result = Row(root, state)
        // The Row is kept in the view's tag so code holding only the view can reach its holder and
        // state.
        root.tag = result
        // The composition is disposed when the view detaches or leaves the recycled pool, and set
        // up again when it is attached.
        root.addView(ComposeView(c).apply {
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContent {
                SharedActivityTheme(owner) {
                    SongContent(c, state, false)
                }
            }
        }, LinearLayout.LayoutParams(-1, -2))
        return result
    }

    /**
     * Shared renderer for list rows and the now-playing panel. With nowPlaying true the play
     * button moves from the leading slot into the action row. Reading the Labels' text here ties
     * this composable to their changes.
     */
    @Composable
    private fun SongContent(c: Context, result: SongState, nowPlaying: Boolean) {
        val name = result.name
        val layout = result.layout
        MusicSongRow(
            name.text.toString(),
            result.detail.text.toString(),
            result.duration.text.toString(),
            artwork = { SharedMusicRowArtwork(result.artwork) },
            actions = { SongActions(layout, nowPlaying, name, result, c) },
            play = { if (!nowPlaying) SongPlaySlot(layout, c) },
            selection = { SongSelectionSlot(layout, name) },
            progress = { SongProgressSlot(layout, name, result.progress) },
            nowPlaying = nowPlaying,
            current = layout.currentSong,
        )
    }

    // Action row of a queued song: favorite, pin, add to playlist, settings and transport buttons.
    @Composable
    private fun SongActions(layout: LayoutState, nowPlaying: Boolean, name: Label, result: SongState, c: Context) {
        // Each optional slot is built as null when its button is hidden, so MusicSongActions
        // receives no content for it.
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
        // In this file only show sets previous and next, on the now-playing state, so list rows
        // pass null for both.
        val previous = layout.previous
        val previousAction: (@Composable () -> Unit)? = if (previous == null) {
            null
        } else {
            { transportAction(c, previous) }
        }
        // The play button goes into the action row only in now-playing mode; list rows get it from
        // SongPlaySlot instead.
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
        // Slots are passed in this order: favorite, pin, add to playlist, then settings, previous,
        // play and next, each of the last four possibly null.
        MusicSongActions(
            {
                // The label names both the action and the song, and flips between adding and
                // removing with the favorite state.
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
                // Unlike the other buttons, the pin label comes from string resources, chosen by
                // the current pinned flag.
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

    /**
     * Keeps the leading play button in a fixed 48dp box, drawn only when bind got a play callback.
     */
    @Composable
    private fun SongPlaySlot(layout: LayoutState, c: Context) {
        if (layout.playVisible) {
            Box(Modifier.size(48.dp)) {
                playAction(c, layout)
            }
        }
    }

    /**
     * The toggle is read from LayoutState at click time, so the latest one from showSelection
     * runs.
     */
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

    /**
     * Drawn only for the current row with a play button; progress and max come from
     * updatePlayback.
     */
    @Composable
    private fun SongProgressSlot(layout: LayoutState, name: Label, progress: PlaybackProgress) {
        if (layout.progressVisible) {
            MusicSongProgress(name.text.toString(), progress.progress.toDouble(), progress.max.toDouble())
        }
    }

    /**
     * The icon follows playing, while selected marks the current song even when it is paused.
     */
    @Composable
    private fun playAction(c: Context, layout: LayoutState) {
        MusicPlaybackButton(
            layout.playDescription,
            { layout.onPlay?.invoke() },
            selected = layout.currentSong,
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

    /**
     * Disabled actions stay in place at 40% opacity instead of being removed.
     */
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

    /**
     * Orders the items with MusicSongOrder, wraps them in SongRows and opens the generic sheet
     * with the album song list ad placement. count is the unfiltered item count with no limit, so
     * after a filter the count reads like "12 tracks". onSettings also serves the now-playing
     * song.
     */
    fun showSongs(
        c: Context,
        title: String,
        items: List<MediaItemObj>,
        name: (MediaItemObj) -> String,
        onSettings: (MediaItemObj) -> Unit,
        onOpen: (Int) -> Unit,
        onDismiss: () -> Unit,
    ): Sheet {
        val ordered = MusicSongOrder.apply(c, items).toMutableList()
        val rows = SongRows(ordered, c, name, title, onSettings, onOpen, items)
        return show(
            c,
            title,
            rows,
            "No songs",
            items.size,
            adPlacement = AdPlacement.MUSIC_ALBUM_SONG_LIST,
            currentSettings = onSettings,
            onDismiss = onDismiss,
        )
    }

    /**
     * The song list with long-press drag-reorder, gated by [reorderEnabled].
     * Entries without a source index are shown as ad rows from [ads]. */
    @Composable
    private fun SongList(
        c: Context,
        source: Songs,
        entries: List<Entry>,
        revision: Int,
        mounted: MutableMap<String, SongState>,
        ads: GridNativeAds? = null,
        reorderEnabled: Boolean = false,
        onReorder: ((List<String>) -> Unit)? = null,
    ) {
        // Throws when the context chain has no FragmentActivity; every song row observes that
        // activity while composed.
        val owner = requireNotNull(activity(c))
        // During a drag the host view's parent is told not to intercept touches, so the views
        // above it do not take over the gesture; the flag is released when the drag state turns
        // off.
        val hostView = LocalView.current
        // Rows are keyed by Entry key, so keys must be unique; songEntry numbers repeated songs
        // for that. Ad rows get a fixed label and cannot be dragged.
        ReorderableList(
            entries, { it.key },
            { e -> if (e.sourceIndex >= 0) source.titleAt(e.sourceIndex) else "Advertisement" },
            modifier = Modifier.fillMaxSize(),
            reorderEnabled = reorderEnabled, onReorder = onReorder,
            onDragStateChanged = { hostView.parent?.requestDisallowInterceptTouchEvent(it) },
            canReorder = { it.sourceIndex >= 0 },
        ) { it, dragging ->
            if (it.sourceIndex >= 0) {
                // The state is kept per entry key, so a row keeps its SongState when its position
                // changes and a new key gets a fresh one.
                val song = remember(it.key) { SongState(c) }
                // Registers the state in mounted and observes the activity on entering
                // composition; the returned SongListDisposable handles leaving it.
                DisposableEffect(song) { disposeSongEffect(mounted, it, song, owner) }
                // Rebinds when the entry or the revision changes, so a filter that gives the same
                // key a new sourceIndex still binds the right song.
                LaunchedEffect(it, revision) { songLaunchBlock(it, source, song) }
                // Row clicks are disabled while the row is being dragged.
                Box(Modifier.fillMaxWidth()
                    .clickable(enabled = !dragging, onClick = { song.onOpen?.invoke() }), Alignment.TopStart) {
                    SongContent(c, song, false)
                }
            } else {
                // An ad entry without an ad provider throws; UpcomingTracks passes no provider and
                // builds only song entries.
                val adProvider = requireNotNull(ads)
                // The holder is created once per ad key and handed back to the provider when the
                // AndroidView is released.
                val holder = remember(it.key) { adProvider.create(FrameLayout(c)) }
                AndroidView(factory = { holder.itemView }, modifier = Modifier.fillMaxWidth(),
                    onRelease = { adProvider.recycle(holder) },
                    update = { _ -> bindAdView(adProvider, holder, it, c) })
            }
        }
    }

    // Registers a mounted row and follows the activity while it is composed.
    private fun DisposableEffectScope.disposeSongEffect(
        mounted: MutableMap<String, SongState>,
        entry: Entry,
        song: SongState,
        owner: FragmentActivity,
    ): DisposableEffectResult {
        // Keyed by entry key, so composing a row under the same key again replaces the earlier
        // state in the map.
        mounted[entry.key] = song
        song.observe(owner)
        return SongListDisposable(mounted, entry, song)
    }

    private fun songLaunchBlock(entry: Entry, source: Songs, song: SongState) {
        bindSongIfInRange(entry, source, song)
    }

    // Ad rows use the compact horizontal tile of the track lists, 112dp tall.
    private fun bindAdView(ads: GridNativeAds, holder: GridNativeAds.Holder, entry: Entry, c: Context) {
        ads.bind(holder, entry.adSlot, true, dp(c, 112), true)
    }

    /**
     * Read-only list of the source: no ads, search, sorting or reordering. Entries are rebuilt
     * only when the source object or its revision changes, with a fresh occurrence map so
     * numbering restarts at 0.
     */
    @Composable
    fun UpcomingTracks(
        c: Context,
        source: Songs,
        mounted: MutableMap<String, SongState>
    ) {
        val revision = source.revision
        val entries = remember(source, revision) {
            val occurrences = LinkedHashMap<String, Int>()
            (0 until source.count).map { songEntry(source, occurrences, it) }
        }
        SongList(c, source, entries, revision, mounted)
    }

    // Repeated keys get an occurrence number so duplicate songs stay distinct rows.
    private fun songEntry(source: Songs, occurrences: MutableMap<String, Int>, index: Int): Entry {
        // Example: keys a, b, a give song:a:0, song:b:0 and song:a:1. The number depends on order,
        // so moving one duplicate past another swaps which row owns which key.
        val id = source.keyAt(index)
        val occurrence = occurrences.getOrDefault(id, 0)
        occurrences[id] = occurrence + 1
        return Entry("song:$id:$occurrence", index)
    }

    /**
     * Builds and shows the sheet. Its state lives in Ref holders and MutableState objects created
     * here and passed to the helpers, so callbacks and composables share them without a class.
     * Throws when the context chain has no FragmentActivity.
     */
    fun show(
        c: Context,
        title: String,
        source: Songs,
        emptyText: String,
        count: Int? = null,
        countLimit: Int? = null,
        adPlacement: AdPlacement = AdPlacement.MUSIC_UP_NEXT,
        currentSettings: ((MediaItemObj) -> Unit)? = null,
        currentTitle: ((MediaItem, MediaMetadata) -> String?)? = null,
        onDismiss: () -> Unit
    ): Sheet {
        val dialog = BottomSheetDialog(c)
        val owner = requireNotNull(activity(c)) { "Music sheets require an activity" }
        // Starting count text, with a plus when the count equals countLimit: count 50 and limit 50
        // give "50+". No count gives an empty string, which showSheetBody turns into no count at
        // all.
        val countText = mutableStateOf(count?.let { "$it${if (it == countLimit) "+" else ""}" }.orEmpty())
        val nowVisible = mutableStateOf(false)
        // Set from the unfiltered source until the first filter recomputes it.
        val emptyVisible = mutableStateOf(source.count == 0)
        // State behind the now-playing panel, separate from the list rows' states.
        val now = SongState(c)
        // Shared by the previous and next actions; a tap time of 0 means no first tap is waiting.
        val previousTap = Ref.LongRef()
        val previousTarget = Ref.ObjectRef<String?>()
        // Restarts the song; a second tap on the same track within the double-tap timeout goes back a track.
        val previous = TransportAction(R.drawable.ic_music_previous, "Restart song; double tap for previous track") {
            val p = ViewerMusicBridge.music ?: return@TransportAction
            val index = p.currentMediaItemIndex
            val id = p.currentMediaItem?.mediaId
            // The target joins the queue index and the media id, so the same song at another queue
            // position does not count as a repeat tap.
            val track = "$index:$id"
            // This local shadows the outer now-playing state inside the lambda; it is the tap time
            // in uptime milliseconds.
            val now = SystemClock.uptimeMillis()
            // Example with a 300 ms timeout: a tap at 1000 seeks to 0 and records it; a tap on the
            // same track at 1200 is within the timeout, so the record is cleared and the player
            // goes back one item. A tap at 1400 would restart the song again.
            if (previousTap.element != 0L && previousTarget.element == track &&
                now - previousTap.element <= ViewConfiguration.getDoubleTapTimeout()
            ) {
                previousTap.element = 0L
                previousTarget.element = null
                p.seekToPreviousMediaItem()
            } else {
                previousTap.element = now
                previousTarget.element = track
                p.seekTo(0L)
            }
        }
        // Clears any waiting first tap, so the next previous press after a skip restarts the new
        // song.
        val next = TransportAction(R.drawable.ic_music_next, "Next song") {
            previousTap.element = 0L
            previousTarget.element = null
            ViewerMusicBridge.music?.seekToNextMediaItem()
        }
        // Only this state gets transport actions, so only the now-playing panel shows them.
        now.layout.previous = previous
        now.layout.next = next
        // Media id last bound to the now panel; lets showUpdateNow skip rebinding while the same
        // item plays.
        val nowKey = Ref.ObjectRef<String?>()
        // Fills the panel once before the sheet shows; the tick below is built with the same
        // arguments.
        showUpdateNow(previous, next, nowKey, now, currentTitle, nowVisible, c, currentSettings)
        val query = mutableStateOf("")
        // Index into MusicQueueSort.entries, 0 at the start; reordering is offered only while it
        // is 0.
        val sort = Ref.IntRef()
        val sorting = mutableStateOf(false)
        // True while reorderByKeys replays moves; showFilter returns at once while it is set.
        val moving = Ref.BooleanRef()

        // Source positions shown, in display order; it starts as the identity order 0 until count.
        val basePositions = Ref.ObjectRef<List<Int>>()
        basePositions.element = (0 until source.count).toList()
        // Set first on dismiss; the ad refresh callback checks it and then does nothing.
        val sheetDismissed = Ref.BooleanRef()
        // Filled in below with a filter pass that leaves the count text alone, and cleared on
        // dismiss.
        val refreshAds = Ref.ObjectRef<(() -> Unit)?>()
        // The ads' callback goes through the refreshAds holder because the filter lambda is built
        // after the ads object.
        val gridAds = GridNativeAds(c, adPlacement) { showRefreshAds(sheetDismissed, refreshAds) }
        val gridAdRows = SongSheetAdRows()
        // Ad rows are first laid out for the unfiltered count; showFilter rebuilds them for the
        // filtered count.
        gridAdRows.rebuild(basePositions.element.size, gridAds.enabled, gridAds.omitted)

        // Rows shown by the list, songs and ads together, in display order.
        val searchEntries = mutableStateOf<List<Entry>>(emptyList())
        // Bumped by each showFilter and passed to the list so its rows rebind.
        val revision = mutableIntStateOf(0)
        // SongStates of the composed song rows, by entry key.
        val mounted = LinkedHashMap<String, SongState>()
        // Source revision the shown list reflects; compared in showSheetBody to skip a needless
        // rebuild.
        val lastSourceRevision = Ref.IntRef()
        lastSourceRevision.element = source.revision
        refreshAds.element = {
            showRefilter(moving, basePositions, source, sort, gridAdRows, gridAds, lastSourceRevision,
                count, countLimit, query, searchEntries, revision, emptyVisible, countText)
        }
        // The first filter passes updateCount false so the starting count text built from count
        // and countLimit stays.
        showFilter(
            moving, basePositions, source, sort, gridAdRows, gridAds, lastSourceRevision,
            count, countLimit, query, searchEntries, revision, emptyVisible, countText,
            false
        )

        val mainHandler = Handler(Looper.getMainLooper())
        // The tick is posted once the dialog is shown and removed in onSheetDismissed.
        val tick = MusicQueueTick(sheetDismissed, owner, dialog, mounted, mainHandler, previous, next, nowKey, now, currentTitle, nowVisible, c, currentSettings)
        val composeView = ComposeView(c).apply {
            // The tag lets code holding the view find the states of visible song rows: the current
            // entries are looked up in mounted, dropping ad rows and keys not composed.
            setTag(VisibleSongs { searchEntries.value.mapNotNull { mounted[it.key] } })
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
            setContent {
                SharedActivityTheme(owner) {
                    showSheetBody(
                        source, dialog, sorting, sort, emptyText, c, title, lastSourceRevision,
                        moving, basePositions, gridAdRows, gridAds, count, countLimit, query,
                        searchEntries, revision, emptyVisible, countText, nowVisible, now, owner,
                        mounted
                    )
                }
            }
        }
        // An observer built around the dialog is added to the activity lifecycle here and removed
        // on dismiss.
        val lifecycleObserver = DismissOnDestroyObserver(dialog)
        owner.lifecycle.addObserver(lifecycleObserver)
        dialog.setContentView(composeView)
        // All teardown goes through onSheetDismissed, whatever closed the sheet.
        dialog.setOnDismissListener {
            onSheetDismissed(
                sheetDismissed,
                owner,
                lifecycleObserver,
                refreshAds,
                gridAds,
                now,
                mainHandler,
                tick,
                composeView,
                onDismiss,
                it
            )
        }
        // Shown before the tick is posted and before the sheet is expanded.
        dialog.show()
        mainHandler.post(tick)
        // Open the sheet fully expanded.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        return Sheet(dialog)
    }

    /** Refreshes the now-playing panel and the transport buttons from the current player. */
    internal fun showUpdateNow(
        previous: TransportAction,
        next: TransportAction,
        nowKey: Ref.ObjectRef<String?>,
        now: SongState,
        currentTitle: ((MediaItem, MediaMetadata) -> String?)?,
        nowVisible: MutableState<Boolean>,
        c: Context,
        currentSettings: ((MediaItemObj) -> Unit)?
    ) {
        // Visibility and transport state are recomputed on each call; the panel is rebound only
        // for a new media id.
        val player = ViewerMusicBridge.music
        val current = player?.currentMediaItem
        // The panel shows only with a current item. Previous stays enabled for any current item,
        // because it can still restart the first track; next needs the player to report a
        // following item.
        nowVisible.value = current != null
        previous.enabled = current != null
        next.enabled =
            player?.hasNextMediaItem() == true
        // Rebinds only when the media id changes. The song is looked up in MusicQueue by URI
        // string; otherwise a minimal MediaItemObj is built from the id, taking the last path
        // segment as its numeric id: a segment of 42 gives id 42, anything non-numeric gives 0.
        if (current != null && nowKey.element != current.mediaId) {
            nowKey.element = current.mediaId
            val queued = MusicQueue.items.firstOrNull { it.uri.toString() == current.mediaId }
            val tagged = queued ?: MediaItemObj(
                id = Uri.parse(current.mediaId).lastPathSegment?.toLongOrNull() ?: 0L,
                uri = Uri.parse(current.mediaId),
                mediaType = 2
            )
            now.name.text = tagged.name
            now.detail.text = current.mediaMetadata.artist ?: tagged.folderName.orEmpty()
            // Settings open in MusicPlayerActivity when it hosts the sheet, otherwise through
            // currentSettings. Play reads the player at tap time and toggles between pause and
            // play.
            now.bind(
                tagged,
                {
                    val host = activity(c)
                    if (host is MusicPlayerActivity) host.openSongSettings(tagged) else
                        currentSettings?.invoke(tagged)
                },
                {
                    val music = ViewerMusicBridge.music
                    if (music != null) {
                        if (music.isPlaying) music.pause() else music.play()
                    }
                }
            )
        }
        // Runs on every call, so title changes from the player show even for the same item. Title
        // order: currentTitle, the player's metadata title if not blank, the item's title if not
        // blank, its display title, then the text already shown. current is non-null only when
        // player is.
        if (current != null) {
            val state = player!!.mediaMetadata
            now.name.text = currentTitle?.invoke(current, state)
                ?: state.title?.takeIf { it.isNotBlank() }
                    ?: current.mediaMetadata.title?.takeIf { it.isNotBlank() }
                    ?: current.mediaMetadata.displayTitle ?: now.name.text
            now.detail.text = current.mediaMetadata.artist ?: now.detail.text
        }
        // Refreshes the play icon and the progress bar on every call, not only after a rebind.
        now.updatePlayback()
    }

    /** Rebuilds the visible rows from the sorted, filtered song positions with ad rows placed between them. */
    internal fun showFilter(
        moving: Ref.BooleanRef,
        positions: Ref.ObjectRef<List<Int>>,
        source: Songs,
        sort: Ref.IntRef,
        adRows: SongSheetAdRows,
        ads: GridNativeAds,
        renderedSourceRevision: Ref.IntRef,
        count: Int?,
        countLimit: Int?,
        query: MutableState<String>,
        entries: MutableState<List<Entry>>,
        revision: MutableIntState,
        emptyVisible: MutableState<Boolean>,
        countText: MutableState<String>,
        updateCount: Boolean = true
    ) {
        // Skipped while a drag reorder is replaying moves; reorderByKeys calls it once when done.
        if (moving.element) return
        // Orders all source positions with the chosen sort, keeping those whose search text
        // matches the query through NameSearch, and sorting by title or duration.
        positions.element = musicQueueOrder(
            0 until source.count, MusicQueueSort.entries[sort.element],
            { NameSearch.matches(source.searchText(it), query.value) },
            { source.titleAt(it) },
            { source.durationAt(it) }
        )
        // Each ad row's source indexes into positions, or is negative for an ad slot, which
        // becomes an entry with source index -1.
        adRows.rebuild(positions.element.size, ads.enabled, ads.omitted)
        // A fresh map per rebuild, so duplicate numbering starts again at 0 and follows the
        // filtered order.
        val firstIds = mutableMapOf<String, Int>()
        entries.value = adRows.rows.map { row ->
            if (row.source < 0)
                Entry(
                    "ad:${row.slot}",
                    -1,
                    row.slot
                )
            else
                songEntry(source, firstIds, positions.element[row.source])
        }
        // Records which source revision this list reflects, so the effect in showSheetBody can
        // tell it is current.
        renderedSourceRevision.element = source.revision
        // Bumping this reruns each song row's bind effect.
        revision.intValue += 1
        emptyVisible.value = positions.element.isEmpty()
        // With a limit and no query, 50 results show "50+" and 12 show "12"; with a query or no
        // limit they read "12 tracks". Nothing changes when the sheet was opened without a count.
        if (updateCount && count != null)
            countText.value = if (countLimit != null && query.value.isBlank())
                "${positions.element.size}${if (positions.element.size == countLimit) "+" else ""}" else
                "${positions.element.size} tracks"
    }

    /**
     * Ignored once the sheet is dismissed, even if an ad callback arrives late.
     */
    private fun showRefreshAds(dismissed: Ref.BooleanRef, refreshAds: Ref.ObjectRef<(() -> Unit)?>) {
        if (!dismissed.element) refreshAds.element?.invoke()
    }

    /** Filters again without touching the count text. */
    private fun showRefilter(
        moving: Ref.BooleanRef,
        positions: Ref.ObjectRef<List<Int>>,
        source: Songs,
        sort: Ref.IntRef,
        adRows: SongSheetAdRows,
        ads: GridNativeAds,
        renderedSourceRevision: Ref.IntRef,
        count: Int?,
        countLimit: Int?,
        query: MutableState<String>,
        entries: MutableState<List<Entry>>,
        revision: MutableIntState,
        emptyVisible: MutableState<Boolean>,
        countText: MutableState<String>
    ) {
        showFilter(
            moving, positions, source, sort, adRows, ads, renderedSourceRevision, count, countLimit,
            query, entries, revision, emptyVisible, countText, updateCount = false
        )
    }

    /** A sort choice: stores it, rebuilds the rows in the new order and closes the chooser. */
    internal fun applySortChoice(
        renderedSourceRevision: Ref.IntRef,
        moving: Ref.BooleanRef,
        positions: Ref.ObjectRef<List<Int>>,
        source: Songs,
        adRows: SongSheetAdRows,
        ads: GridNativeAds,
        sort: Ref.IntRef,
        count: Int?,
        countLimit: Int?,
        query: MutableState<String>,
        entries: MutableState<List<Entry>>,
        revision: MutableIntState,
        emptyVisible: MutableState<Boolean>,
        countText: MutableState<String>,
        sorting: MutableState<Boolean>,
        choice: Int,
    ) {
        // The choice is stored before the filter reads it, and this path updates the count text
        // too.
        sort.element = choice
        showFilter(moving, positions, source, sort, adRows, ads, renderedSourceRevision, count, countLimit,
            query, entries, revision, emptyVisible, countText)
        sorting.value = false
    }

    // Sheet content: header, now-playing section, search field, sort button and the song list.
    @Composable
    private fun showSheetBody(
        source: Songs,
        dialog: BottomSheetDialog,
        sorting: MutableState<Boolean>,
        sort: Ref.IntRef,
        emptyText: String,
        c: Context,
        title: String,
        renderedSourceRevision: Ref.IntRef,
        moving: Ref.BooleanRef,
        positions: Ref.ObjectRef<List<Int>>,
        adRows: SongSheetAdRows,
        ads: GridNativeAds,
        count: Int?,
        countLimit: Int?,
        query: MutableState<String>,
        entries: MutableState<List<Entry>>,
        revision: MutableIntState,
        emptyVisible: MutableState<Boolean>,
        countText: MutableState<String>,
        nowVisible: MutableState<Boolean>,
        now: SongState,
        owner: FragmentActivity,
        mounted: LinkedHashMap<String, SongState>,
    ) {
        // Reading the revision here makes the body recompose when Songs.changed is called.
        val sourceRevision = source.revision
        // Reruns each time the revision changes. The check inside skips the rebuild when the list
        // already reflects this revision.
        LaunchedEffect(sourceRevision, block = RefreshFilterIfSourceChanged(
            sourceRevision, renderedSourceRevision, moving, positions, source, sort, adRows, ads,
            count, countLimit, query, entries, revision, emptyVisible, countText))
        val keyboard = LocalSoftwareKeyboardController.current
        val focus = LocalFocusManager.current
        // Tracks focus so back can also leave search while the field is focused but empty.
        val focused = remember { mutableStateOf(false) }
        // Enabled while there is a query or focus; the given handler clears the query and filters
        // again.
        SharedDialogSearchBack(dialog, query.value.isNotEmpty() || focused.value) {
            query.value = ""
            showFilter(moving, positions, source, sort, adRows, ads, renderedSourceRevision, count, countLimit,
                query, entries, revision, emptyVisible, countText)
        }
        // The current sort index is preselected; dismissing without a choice only closes the
        // chooser.
        if (sorting.value) {
            ChoiceDialog(
                "Sort songs",
                listOf("Original order", "Title A\u2013Z", "Title Z\u2013A", "Duration"),
                MusicQueueSortChoice(renderedSourceRevision, moving, positions, source, adRows, ads, sort,
                    count, countLimit, query, entries, revision, emptyVisible, countText, sorting),
                { sorting.value = false },
                sort.element,
            )
        }
        // Empty count text becomes null and is not shown. Description: with a limit, "50+ upcoming
        // songs"; a plain number such as "12" gives "12 total"; text like "12 tracks" is used as
        // it is.
        val shownCount = countText.value.ifEmpty { null }
        val countDescription = shownCount?.let {
            when {
                countLimit != null -> "$it upcoming songs"
                it.toIntOrNull() != null -> "$it total"
                else -> it
            }
        }
        // The empty message follows the last filter, so a search with no matches shows it too.
        val emptyMessage = if (emptyVisible.value) emptyText else null
        val modifier = Modifier.heightIn(
            max = Dp(c.resources.configuration.screenHeightDp * SHEET_HEIGHT_FRACTION)
        )
        // List height is 42% of screen height: 336dp on an 800dp tall screen.
        val listHeight = Dp(c.resources.configuration.screenHeightDp * 0.42f)
        MusicQueueContent(
            title,
            shownCount,
            {
                HeaderAction("Close", { dialog.dismiss() }, icon = ComposableSingletonsMusicQueueUi.closeIcon)
            },
            {
                MusicNowPlayingContent(nowVisible.value) {
                    // The now panel observes the activity while composed; the effect restarts if
                    // the state or the owner changes.
                    DisposableEffect(now, owner) {
                        now.observe(owner)
                        NowSongDisposable(now)
                    }
                    SongContent(c, now, true)
                }
            },
            emptyMessage,
            {
                SearchField(keyboard, focus, query, moving, positions, source, sort, adRows, ads,
                    renderedSourceRevision, count, countLimit, entries, revision, emptyVisible, countText, focused)
            },
            {
                MusicSortButton({ sorting.value = true })
            },
            {
                SongListContent(c, source, mounted, ads, sort, entries, revision, query, moving, positions, adRows,
                    renderedSourceRevision, count, countLimit, emptyVisible, countText)
            },
            modifier,
            listHeight,
            countDescription,
        )
    }

    /**
     * Each keystroke stores the query and filters at once. The third argument hides the keyboard
     * and clears focus. focused follows the field's focus for the back handling.
     */
    @Composable private fun SearchField(
        keyboard: SoftwareKeyboardController?,
        focus: FocusManager,
        query: MutableState<String>,
        moving: Ref.BooleanRef,
        positions: Ref.ObjectRef<List<Int>>,
        source: Songs,
        sort: Ref.IntRef,
        adRows: SongSheetAdRows,
        ads: GridNativeAds,
        renderedSourceRevision: Ref.IntRef,
        count: Int?,
        countLimit: Int?,
        entries: MutableState<List<Entry>>,
        revision: MutableIntState,
        emptyVisible: MutableState<Boolean>,
        countText: MutableState<String>,
        focused: MutableState<Boolean>,
    ) {
        MusicSearch(query.value, {
            query.value = it
            showFilter(moving, positions, source, sort, adRows, ads, renderedSourceRevision,
                count, countLimit, query, entries, revision, emptyVisible, countText)
        }, remember(keyboard, focus) { { keyboard?.hide(); focus.clearFocus() } },
            ComposableSingletonsMusicQueueUi.searchIcon,
            ComposableSingletonsMusicQueueUi.searchCloseIcon,
            Modifier.onFocusChanged(remember { { f: FocusState -> focused.value = f.hasFocus } }))
    }

    /**
     * Reordering is offered only in the original order without a search, because reorderByKeys
     * maps display positions straight onto source positions.
     */
    @Composable private fun SongListContent(
        context: Context,
        source: Songs,
        mounted: LinkedHashMap<String, SongState>,
        ads: GridNativeAds,
        sort: Ref.IntRef,
        entries: MutableState<List<Entry>>,
        revision: MutableIntState,
        query: MutableState<String>,
        moving: Ref.BooleanRef,
        positions: Ref.ObjectRef<List<Int>>,
        adRows: SongSheetAdRows,
        renderedSourceRevision: Ref.IntRef,
        count: Int?,
        countLimit: Int?,
        emptyVisible: MutableState<Boolean>,
        countText: MutableState<String>,
    ) {
        // The flag is true only while the list is neither searched nor sorted.
        SongList(context, source, entries.value, revision.intValue, mounted, ads,
            query.value.isBlank() && sort.element == 0) { keys ->
            reorderByKeys(moving, entries, source, positions, sort, adRows, ads,
                renderedSourceRevision, count, countLimit, query, revision, emptyVisible, countText, keys)
        }
    }

    /**
     * Replays a finished drag on the source and then rebuilds the rows from the source's order.
     */
    private fun reorderByKeys(
        moving: Ref.BooleanRef,
        entries: MutableState<List<Entry>>,
        source: Songs,
        positions: Ref.ObjectRef<List<Int>>,
        sort: Ref.IntRef,
        adRows: SongSheetAdRows,
        ads: GridNativeAds,
        renderedSourceRevision: Ref.IntRef,
        count: Int?,
        countLimit: Int?,
        query: MutableState<String>,
        revision: MutableIntState,
        emptyVisible: MutableState<Boolean>,
        countText: MutableState<String>,
        keys: List<String>,
    ) {
        // Ad keys are dropped, so the target indices count song rows only.
        val desired = keys.filter { it.startsWith("song:") }
        // Song keys in the order they were shown before the drag.
        val current = entries.value.filter { it.sourceIndex >= 0 }.map { it.key }.toMutableList()
        // Blocks filtering while moves are applied one by one.
        moving.element = true
        // For each target slot, finds where that key sits now and moves it there, mirroring the
        // move in current only when the source accepts it. Example: current [A, B, C], desired [B,
        // C, A]: slot 0 moves B from 1, giving [B, A, C]; slot 1 moves C from 2, giving [B, C, A];
        // A is already at 2.
        try { desired.forEachIndexed { to, key ->
            val from = current.indexOf(key); if (from >= 0 && from != to && source.move(from, to)) current.add(to, current.removeAt(from))
        } } finally {
            // Runs even if a move throws, so the list is rebuilt from the order the source
            // actually has.
            moving.element = false
            showFilter(moving, positions, source, sort, adRows, ads, renderedSourceRevision,
                count, countLimit, query, entries, revision, emptyVisible, countText)
        }
    }

    private fun onSheetDismissed(
        dismissed: Ref.BooleanRef,
        owner: FragmentActivity,
        lifecycleObserver: LifecycleObserver,
        refreshAds: Ref.ObjectRef<(() -> Unit)?>,
        ads: GridNativeAds,
        now: SongState,
        handler: Handler,
        tick: Runnable,
        host: ComposeView,
        onDismiss: () -> Unit,
        @Suppress("UNUSED_PARAMETER") dialog: DialogInterface,
    ) {
        // Set first, so an ad refresh arriving during teardown is ignored.
        dismissed.element = true
        owner.lifecycle.removeObserver(lifecycleObserver)
        refreshAds.element = null
        // Closes the ad provider only after its refresh callback is cleared.
        ads.close()
        now.clearArtwork()
        // Stops the queued tick from running after dismissal.
        handler.removeCallbacks(tick)
        // The composition is disposed right away instead of waiting for the view to detach.
        host.disposeComposition()
        // The caller is told last, after all teardown.
        onDismiss()
    }
}
