package app.iso.gk.ui.viewer

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.session.CacheBitmapLoader
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import app.iso.gk.R
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.MusicCoverStore
import app.iso.gk.utils.ViewerPlaybackSettings
import app.iso.gk.widgets.WidgetUpdates

/**
 * Process-wide player for the Music viewer. A [MediaSessionService] keeps its
 * session, so the playlist, track, and position survive the Music activity being
 * closed; when the task is removed it stops unless playback is active
 * ([onTaskRemoved]).
 *
 * Audio focus and headphone/Bluetooth disconnect pause (BECOMING_NOISY) are handled
 * by the player, with a media-style notification. Volume is read from prefs and
 * re-applied whenever it changes.
 */
class MusicPlaybackService : MediaSessionService() {

    private var session: MediaSession? = null
    private var volumeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var coverListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    override fun onCreate() {
        super.onCreate()
        val player = DecoderResources.createPlayer(this)
        // With focus handling on, the player pauses or ducks on its own when another app takes
        // audio focus.
        player.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus = */ true)
        player.setHandleAudioBecomingNoisy(true)
        // Keep the CPU running while screen-off playback buffers/decodes.
        player.setWakeMode(C.WAKE_MODE_LOCAL)

        // Wrapped player exposed to the session and the cover bridge.
        val cachedPlayer = MusicSessionPlayer(this, player)
        // Sets the starting volume here because the listener below only fires on later changes.
        cachedPlayer.volume = ViewerPlaybackSettings.volume(this)
        // Kept in a field because SharedPreferences holds listeners weakly; a bare lambda could be
        // collected, and onDestroy needs the same instance to unregister.
        volumeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, k ->
            when (k) {
                "volume" ->
                    cachedPlayer.volume = ViewerPlaybackSettings.volume(this)
            }
        }
        ViewerPlaybackSettings.prefs(this)
            .registerOnSharedPreferenceChangeListener(volumeListener)

        // Any change in the cover store refreshes the player's cover.
        coverListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            cachedPlayer.refreshCover()
        }
        MusicCoverStore.prefs(this)
            .registerOnSharedPreferenceChangeListener(coverListener)

        cachedPlayer.addListener(object : Player.Listener {
            // Starts null, so the first transition always counts as a new playback.
            private var coverTrack: String? = null   // mediaId of the last transitioned-to item
            // Auto-advance, seeks to another item and repeats all reset the gate. A playlist edit
            // resets it only if the current mediaId changed.
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                // A playlist change that keeps the same item is not a new playback.
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED ||
                    coverTrack != item?.mediaId) {
                    MusicCoverAdSession.gate.newPlayback()
                }
                coverTrack = item?.mediaId
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                // Seek within the same item.
                if (reason == Player.DISCONTINUITY_REASON_SEEK
                    && oldPosition.mediaItemIndex == newPosition.mediaItemIndex) {
                    // Seeks to another item arrive as a media item transition instead. The
                    // duration can be C.TIME_UNSET before it is known.
                    MusicCoverAdSession.gate
                        .seek(newPosition.positionMs, cachedPlayer.duration)
                }
            }

            override fun onEvents(player: Player, events: Player.Events) {
                // Sync the now-playing snapshot and the widget.
                if (events.containsAny(
                    Player.EVENT_IS_PLAYING_CHANGED,
                    Player.EVENT_MEDIA_METADATA_CHANGED,
                    Player.EVENT_MEDIA_ITEM_TRANSITION)
                ) {
                    // Position ticks alone don't refresh the snapshot; only these three events do.
                    MusicPlaybackState.update(player)
                    WidgetUpdates.musicChanged(this@MusicPlaybackService)
                }
            }
        })
        // Listeners see only later transitions, so the gate is reset once for the initial state.
        MusicCoverAdSession.gate.newPlayback()

        // Baseline for the widget, then wire the music bridge.
        MusicPlaybackState.update(cachedPlayer)
        ViewerMusicBridge.attachMusic(cachedPlayer, player)

        // FLAG_IMMUTABLE is required on Android 12+. With request code 0, this intent is reused
        // and updated in place.
        val sessionActivity = PendingIntent.getActivity(
            this, 0,
            Intent(this, MusicPlayerActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notifications = DefaultMediaNotificationProvider(this)
        notifications.setSmallIcon(R.drawable.ic_audiotrack)
        setMediaNotificationProvider(notifications)

        // Artwork is downscaled to at most 512 px. CacheBitmapLoader reuses the last bitmap, so
        // repeated notification updates for the same cover don't decode it again.
        session = MediaSession.Builder(this, cachedPlayer)
            .setSessionActivity(sessionActivity)
            .setBitmapLoader(
                CacheBitmapLoader(
                    DataSourceBitmapLoader(
                        DataSourceBitmapLoader.DEFAULT_EXECUTOR_SERVICE.get(),
                        DefaultDataSource.Factory(this),
                        null,
                        512,
                    )
                )
            )
            .build()
    }

    override fun onGetSession(info: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keep the process + player alive only while actively playing; otherwise stop.
        val playing = session?.player?.playWhenReady == true
        // playWhenReady also stays true while buffering, so a buffering session keeps running.
        if (!playing) stopSelf()
    }

    /**
     * Listeners are removed and the bridge detached before release, so no callback reaches a
     * released player. State is cleared before the widget refresh so it renders empty.
     */
    override fun onDestroy() {
        volumeListener?.let {
            ViewerPlaybackSettings.prefs(this).unregisterOnSharedPreferenceChangeListener(it)
        }
        volumeListener = null
        coverListener?.let {
            MusicCoverStore.prefs(this).unregisterOnSharedPreferenceChangeListener(it)
        }
        coverListener = null
        session?.let {
            ViewerMusicBridge.detachMusic(it.player)
            it.player.release()
            it.release()
        }
        session = null
        MusicPlaybackState.clear()
        WidgetUpdates.musicChanged(this)
        super.onDestroy()
    }
}
