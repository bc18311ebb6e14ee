/*
 * Coordinates audio between one music player and any number of video players shown in the viewer.
 * When an attached video is playing with audible sound, the music is paused and its media id is
 * remembered; once no audible video is left, that same song is resumed. With one ordinary video,
 * each ExoPlayer handles its own audio focus. With split panes or several videos, the bridge turns
 * that off and holds one shared focus request for the group, pausing the group on loss and
 * replaying it on regain. Focus work waits until attachVideo has supplied an AudioManager.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.Collections
import java.util.IdentityHashMap

object ViewerMusicBridge {
    var music: Player? = null
        private set
    private var musicEngine: ExoPlayer? = null
    private var musicWasReady = false
    private var interruptedId: String? = null
    private var audioManager: AudioManager? = null
    private var splitFocus: AudioFocusRequest? = null
    private var focusGranted = false
    private var changingFocus = false
    /**
     * Identity-based sets and map compare players by reference, so two players that are equal by
     * equals() are still tracked separately.
     */
    private val splitPanes = Collections.newSetFromMap(IdentityHashMap<ExoPlayer, Boolean>())
    private val resumeAfterFocus = Collections.newSetFromMap(IdentityHashMap<Player, Boolean>())
    private val videos = IdentityHashMap<ExoPlayer, Player.Listener?>()
    /**
     * For example, two videos attached without the splitPane flag still count as split, because
     * videos.size is 2.
     */
    private val split get() = splitPanes.isNotEmpty() || videos.size > 1
    private fun groupPlayers() = videos.keys.toList()

    // Remembers the song that lost audio focus to a playing video so it can be resumed afterwards.
    private val musicListener = object : Player.Listener {
        // A song is remembered only when it was playing and lost focus while an audible video
        // exists; any new play request clears it.
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (playWhenReady) interruptedId = null
            else if (musicWasReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS && hasAudibleVideo())
                interruptedId = music?.currentMediaItem?.mediaId
            musicWasReady = playWhenReady
            updateFocus()
        }
    }

    /**
     * The engine is passed separately so a Player wrapper can still have focus handling restored
     * on its underlying ExoPlayer.
     */
    fun attachMusic(player: Player, engine: ExoPlayer? = player as? ExoPlayer) {
        musicEngine = engine
        music?.removeListener(musicListener)
        music = player
        musicWasReady = player.playWhenReady
        interruptedId = null
        player.addListener(musicListener)
        updateFocus()
    }

    fun detachMusic(player: Player) {
        if (music !== player) return
        player.removeListener(musicListener)
        music = null
        musicEngine = null
        interruptedId = null
        updateFocus()
    }

    fun attachVideo(player: ExoPlayer, context: Context, splitPane: Boolean = false) {
        // The AudioManager is refreshed even for a player that is already attached; updateFocus
        // does nothing until it is set.
        audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (videos.containsKey(player)) return
        val listener = object : Player.Listener {
            override fun onEvents(eventPlayer: Player, events: Player.Events) {
                updateFocus()
                interruptForVideo()
            }
        }
        if (splitPane) splitPanes.add(player)
        videos[player] = listener
        player.addListener(listener)
        updateFocus()
    }

    fun detachVideo(player: ExoPlayer, resumeWhenClosed: Boolean = true) {
        videos.remove(player)?.let(player::removeListener)
        splitPanes.remove(player)
        resumeAfterFocus.remove(player)
        updateFocus()
        if (!resumeWhenClosed || videos.isNotEmpty()) return
        // The resume check runs again inside the post, so a video attached before the post runs
        // keeps the music paused.
        Handler(Looper.getMainLooper()).post {
            if (videos.isEmpty() && canResume()) resume()
        }
    }

    // A ready player without an audio track does not need audio focus.
    private fun wantsAudio(player: ExoPlayer): Boolean =
        player.volume > 0f && (player.playbackState != Player.STATE_READY || player.currentTracks.isTypeSupported(C.TRACK_TYPE_AUDIO))

    private fun hasAudibleVideo() = videos.keys.any {
        it.currentMediaItem != null && wantsAudio(it) &&
            it.playWhenReady && it.playbackState != Player.STATE_ENDED
    }

    fun setMuted(player: ExoPlayer, muted: Boolean, volume: Float) {
        player.volume = if (muted) 0f else volume
        // In split mode the player never handles focus itself, because the shared request below
        // does.
        player.setAudioAttributes(AudioAttributes.DEFAULT, wantsAudio(player) && !split)
        updateFocus()
        interruptForVideo()
    }

    // With several panes the players share one focus request handled here instead of their own focus handling.
    internal fun updateFocus() {
        // Pausing or playing players inside this method fires their listeners, which call back
        // here; the flag stops that re-entry.
        if (changingFocus) return
        changingFocus = true
        try {
            val audioManager = audioManager ?: return
            if (!split) {
                splitFocus?.let(audioManager::abandonAudioFocusRequest)
                splitFocus = null; focusGranted = false; resumeAfterFocus.clear()
                // Leaving split mode hands focus back to each player, but only to those that want
                // audio.
                videos.keys.forEach { it.setAudioAttributes(AudioAttributes.DEFAULT, wantsAudio(it)) }
                musicEngine?.setAudioAttributes(AudioAttributes.DEFAULT, true)
                return
            }
            videos.keys.forEach { it.setAudioAttributes(AudioAttributes.DEFAULT, false) }
            if (splitFocus == null) splitFocus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_MEDIA).setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE).build())
                .setOnAudioFocusChangeListener { change ->
                    changingFocus = true
                    try {
                        if (change == AudioManager.AUDIOFOCUS_GAIN) {
                            focusGranted = true
                            val players = resumeAfterFocus.toList(); resumeAfterFocus.clear()
                            // Only players still attached are replayed, since some may have been
                            // detached while focus was lost.
                            players.filter { it in groupPlayers() }.forEach { it.play() }
                        } else {
                            focusGranted = false; resumeAfterFocus.clear()
                            groupPlayers().filter { it.playWhenReady }.forEach {
                                // Transient losses mark players for replay on regain; a permanent
                                // AUDIOFOCUS_LOSS only pauses them.
                                if (change != AudioManager.AUDIOFOCUS_LOSS) resumeAfterFocus.add(it)
                                it.pause()
                            }
                        }
                    } finally { changingFocus = false }
                }.build()
            if (hasAudibleVideo() && !focusGranted) {
                focusGranted = audioManager.requestAudioFocus(splitFocus!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                // A refused request pauses every group player, whether audible or not.
                if (!focusGranted) groupPlayers().forEach { it.pause() }
            }
            // Focus is abandoned only when nothing is audible and no player waits to be replayed;
            // the request object is kept for reuse.
            if (!hasAudibleVideo() && resumeAfterFocus.isEmpty()) { splitFocus?.let(audioManager::abandonAudioFocusRequest); focusGranted = false }
        } finally { changingFocus = false }
    }

    internal fun interruptForVideo() {
        // Events raised by the bridge's own focus changes are ignored here.
        if (changingFocus) return
        val music = music ?: return
        if (hasAudibleVideo() && music.playWhenReady) {
            interruptedId = music.currentMediaItem?.mediaId
            music.pause()
        } else if (canResume()) resume()
    }

    /**
     * Resume only applies when the same media item is still loaded, is paused, and no audible
     * video remains.
     */
    private fun canResume(): Boolean {
        val music = music ?: return false
        return interruptedId != null && music.currentMediaItem?.mediaId == interruptedId &&
            !music.playWhenReady && !hasAudibleVideo()
    }

    private fun resume() {
        if (!hasAudibleVideo()) { interruptedId = null; music?.play() }
    }
}
