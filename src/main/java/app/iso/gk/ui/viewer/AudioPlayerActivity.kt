/*
 * Plays audio on an ExoPlayer owned by this activity. A listener and a 250 ms main-thread ticker
 * copy the playing flag, errors, position and duration into Compose state that AudioReviewScreen
 * reads. Picking a track reloads the player through play. When the intent marks a duplicate group,
 * the screen's group control and the mouse wheel move to another group through
 * DuplicateGroupNavigation. onCreate can finish before player is created, so every later lifecycle
 * method checks isInitialized. The ticker runs only from onResume to onPause.
 */
package app.iso.gk.ui.viewer

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.iso.gk.model.MEDIA_KEY
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.DuplicateGroupNavigation
import app.obvoto.shared.screens.AudioReviewScreen

/**
 * Plays one audio file on its own player, outside the music queue: a duplicate group's versions
 * (extras "duplicateItems", "duplicateSelectedId") with stepping between groups, or a single file
 * ("MediaKey" or the intent data).
 */
class AudioPlayerActivity : ThemedActivity() {
    private lateinit var player: ExoPlayer
    private val header by lazy { DocumentMediaHeader(this) }
    private val handler = Handler(Looper.getMainLooper())
    private var items: List<MediaItemObj> = emptyList()
    /**
     * These are snapshot states, so each assignment from the ticker, the listener or play
     * recomposes the screen.
     */
    private var selected by mutableIntStateOf(0)
    private var position by mutableLongStateOf(0L)
    private var duration by mutableLongStateOf(0L)
    private var playing by mutableStateOf(false)
    private var error by mutableStateOf<String?>(null)
    /**
     * Polls every 250 ms while resumed. A negative position is clamped to 0, and C.TIME_UNSET, the
     * value before the duration is known, is shown as 0.
     */
    private val ticker = object : Runnable {
        override fun run() {
            position = player.currentPosition.coerceAtLeast(0)
            duration = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
            handler.postDelayed(this, 250L)
        }
    }

    /**
     * Read from the intent on every access. It decides both whether onGroup is offered and whether
     * wheel events are taken.
     */
    private val grouped get() = intent.getBooleanExtra("duplicateGroup", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A group's item list wins. Otherwise one parcelled item is used, else an item built from
        // the intent data with its last path segment as the name.
        items = IntentCompat.getParcelableArrayListExtra(intent, "duplicateItems", MediaItemObj::class.java).orEmpty()
            .ifEmpty {
                listOfNotNull(
                    IntentCompat.getParcelableExtra(intent, MEDIA_KEY, MediaItemObj::class.java)
                        ?: intent.data?.let { MediaItemObj(uri = it, nameRaw = it.lastPathSegment, mediaType = 2, mimeType = intent.type) }
                )
            }
        // With nothing to play, the activity closes before the player exists.
        if (items.isEmpty()) {
            finish()
            return
        }
        // Long.MIN_VALUE marks a missing extra. indexOfFirst then gives -1 unless some item has
        // that id, and -1 is coerced to index 0.
        val wanted = intent.getLongExtra("duplicateSelectedId", Long.MIN_VALUE)
        // After recreation, the saved track index takes precedence over the intent's selection.
        selected = savedInstanceState?.getInt(STATE_TRACK)
            ?: items.indexOfFirst { it.id == wanted }.coerceAtLeast(0)
        player = DecoderResources.createPlayer(this)
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
            }

            override fun onPlayerError(e: PlaybackException) {
                error = "Cannot play this audio. Check file access."
            }
        })
        // A playing song of the music player pauses while a version is reviewed.
        ViewerMusicBridge.attachVideo(player, this)
        setContent {
            SharedActivityTheme(this) {
                AudioReviewScreen(
                    tracks = items.map { it.nameRaw ?: it.name },
                    selectedTrack = selected,
                    positionMillis = position,
                    durationMillis = duration,
                    playing = playing,
                    error = error,
                    onTrackSelected = { play(it, savedPosition = 0L) },
                    onSeek = { player.seekTo(it) },
                    onTogglePlayback = { if (player.isPlaying) player.pause() else player.play() },
                    header = { header.Content() },
                    modifier = Modifier.systemBarsPadding().padding(bottom = 16.dp),
                    onGroup = if (grouped) ::moveGroup else null,
                )
            }
        }
        // Resumes at the saved position after recreation, otherwise starts at 0.
        play(selected, savedInstanceState?.getLong(STATE_POSITION) ?: 0L)
    }

    private fun play(index: Int, savedPosition: Long) {
        // An out-of-range index or an item without a uri returns early, so the current track,
        // selection and error all stay as they were.
        val item = items.getOrNull(index) ?: return
        val uri: Uri = item.uri ?: return
        selected = index
        error = null
        header.bind(item)
        // Replaces the previous item and starts it at savedPosition.
        player.setMediaItem(MediaItem.fromUri(uri), savedPosition)
        player.prepare()
        player.play()
    }

    /**
     * Passes the current group's ids and the viewed count plus one. When the count extra is
     * absent, the default of 1 sends 2.
     */
    private fun moveGroup(direction: Int) {
        DuplicateGroupNavigation.move(
            this,
            intent.getLongExtra("compareScanId", 0L),
            items.map { it.id }.toSet(),
            direction,
            intent.getBooleanExtra("compareReadOnly", false),
            intent.getIntExtra("compareGroupsViewed", 1) + 1,
            individual = true,
        )
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // The wheel is consumed only for a group and only when handleWheel reports that it acted.
        // All other events go to the default dispatch.
        if (grouped && DuplicateGroupNavigation.handleWheel(event, ::moveGroup)) return true
        return super.dispatchGenericMotionEvent(event)
    }

    override fun onResume() {
        super.onResume()
        if (::player.isInitialized) handler.post(ticker)
    }

    override fun onPause() {
        handler.removeCallbacks(ticker)
        // The ticker is removed first, then playback pauses, so leaving the screen stops the
        // audio.
        if (::player.isInitialized) player.pause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_TRACK, selected)
        if (::player.isInitialized) outState.putLong(STATE_POSITION, player.currentPosition)
    }

    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        if (::player.isInitialized) {
            // The music bridge is detached before release, while the player is still valid.
            ViewerMusicBridge.detachVideo(player)
            player.release()
        }
        super.onDestroy()
    }

    private companion object {
        const val STATE_TRACK = "audio.track"
        const val STATE_POSITION = "audio.position"
    }
}
