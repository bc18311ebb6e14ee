package app.iso.gk.ui.viewer

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MusicArtwork
import app.iso.gk.utils.PinStore
import app.iso.gk.viewmodel.FavoritesViewModel
import kotlinx.coroutines.launch

internal object MusicQueueUi {

    internal class SongState(private val context: Context) {
        val layout = LayoutState()
        val name = Label()
        val detail = Label()
        val progress = PlaybackProgress()
        val duration = Label()
        var artwork by mutableStateOf<MusicArtwork.Source?>(null)
            private set
        var onOpen: (() -> Unit)? = null
        private val favorites = activity(context)?.let {
            ViewModelProvider(it)
                .get(FavoritesViewModel::class.java)
        }
        private val pinPrefs =
            context.getSharedPreferences("ordered_pins", Context.MODE_PRIVATE)
        private val pinListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "media" -> refreshActions()
            }
        }
        private var song: MediaItemObj? = null
        private var key: String? = null
        private var busy = false
        private var observingOwner: LifecycleOwner? = null
        private var observedPlayer: Player? = null
        private val playbackObserver = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = updatePlayback()
        }
        private val favoriteObserver = Observer<List<MediaItemObj>> { refreshActions() }

        fun showSelection(visible: Boolean, checked: Boolean, toggle: () -> Unit) {
            layout.selectionVisible = visible
            layout.selectionChecked = checked
            // A hidden checkbox keeps no toggle callback.
            layout.selectionToggle = if (visible) toggle else null
        }

        fun clearArtwork() {
            artwork = null
        }

        fun observe(owner: LifecycleOwner?) {
            // Dropping earlier registrations first keeps repeated observe calls from adding the
            // same listeners twice.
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

        private fun refreshActions() {
            val current = song
            val favorited = current != null &&
                favorites?.favorites?.value.orEmpty().any { it.id == current.id }
            layout.favoriteSelected = favorited
            layout.favoriteEnabled = current != null && favorites != null && !busy
            layout.pinned = current != null &&
                PinStore.media(context).contains(MediaArrivals.identity(current))
        }

        fun togglePin() {
            val current = song ?: return
            val identity = MediaArrivals.identity(current)
            // The pin direction is fixed from the stored state before launching, so the coroutine
            // sets the opposite of what was shown.
            val pin = !PinStore.media(context).contains(identity)
            // Without a lifecycle owner, nothing is launched and the pin is left unchanged.
            observingOwner?.lifecycleScope?.launch {
                PinStore.updateMedia(context, listOf(current), pin)
                refreshActions()
            }
        }

        fun toggleFavorite() {
            val current = song ?: return
            val store = favorites ?: return
            // Only one favorite toggle runs at a time; the button stays disabled until the store
            // call completes.
            if (busy) return
            busy = true
            layout.favoriteEnabled = false
            store.toggleFavorite(current).invokeOnCompletion {
                // The completion callback may not run on the main thread, so busy and layout state
                // are changed only after posting to the main looper.
                Handler(Looper.getMainLooper()).post {
                    busy = false
                    refreshActions()
                }
            }
        }

        fun addToPlaylist() {
            song?.let { MusicPlaylists.choose(context, it) }
        }

        fun bind(item: MediaItemObj, onSettings: (() -> Unit)? = null, onPlay: (() -> Unit)? = null) {
            song = item
            key = item.uri?.toString()
            duration.text = if (item.duration > 0) {
                val total = item.duration / 1000
                // Milliseconds become m:ss, for example 125000 gives "2:05". Minutes do not roll
                // over into hours, so 3725 seconds gives "62:05".
                String.format("%d:%02d", total / 60, total % 60)
            } else ""
            refreshActions()
            artwork = MusicArtwork.source(context, item)
            layout.playVisible = onPlay != null
            layout.settingsVisible = onSettings != null
            layout.onSettings = onSettings
            layout.onPlay = onPlay
            // This runs last because it reads playVisible and the name label set before it.
            updatePlayback()
        }

        fun updatePlayback() {
            val player = ViewerMusicBridge.music
            // A row counts as current only when the player's media id equals this item's URI
            // string; an item with no URI never matches.
            val current = key != null && player?.currentMediaItem?.mediaId == key
            val active = current && player != null && player.isPlaying
            layout.currentSong = current
            layout.playing = active
            layout.playDescription = "${if (active) "Pause" else "Play"} · ${name.text}" +
                    if (current) " · Current song" else ""
            layout.progressVisible = current && layout.playVisible
            progress.visibility = if (layout.progressVisible) View.VISIBLE else View.GONE
            // A negative player duration is treated as 0, which leaves the bar at 0.
            val total = player?.duration?.coerceAtLeast(0) ?: 0L
            progress.max = 1000
            // Progress is scaled to 0..1000: 30000 ms into a 120000 ms song gives 30000 * 1000 /
            // 120000 = 250. The position is clamped to the duration so the bar never passes 1000.
            progress.progress = if (current && total > 0L) {
                (player!!.currentPosition.coerceIn(0L, total) * 1000 / total).toInt()
            } else 0
        }
    }

    internal class TransportAction(
        val icon: Int,
        val label: String,
        val action: () -> Unit
    ) {
        var enabled by mutableStateOf(true)
    }

    internal class Label {
        private var value by mutableStateOf("")
        /**
         * Text is stored as a plain String, so any spans on the assigned value are dropped.
         */
        var text: CharSequence
            get() = value
            set(value) { this.value = value.toString() }
    }

    internal abstract class Songs {
        private var editCount by mutableIntStateOf(0)
        val revision: Int get() = editCount
        /**
         * Bumping this state value makes readers of revision recompose after the list changes.
         */
        fun changed() { ++editCount }
        abstract val count: Int
        abstract fun bind(state: SongState, position: Int)
        abstract fun searchText(position: Int): String
        abstract fun titleAt(position: Int): String
        abstract fun durationAt(position: Int): Long
        abstract fun keyAt(position: Int): String
        abstract fun move(from: Int, to: Int): Boolean
    }

    internal class VisibleSongs(val rows: () -> List<SongState>)
}
