/*
 * Passes player changes to the activity: a change in playing state, timeline, shuffle, repeat,
 * current item or metadata triggers one refresh, and a playback error shows a long toast.
 */
package app.iso.gk.ui.viewer

import android.widget.Toast
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Обновляет экран при изменениях плеера и сообщает об ошибке воспроизведения.
 */
internal class PlayerListener(
    private val refreshTarget: MusicPlayerActivity,
    private val toastContext: MusicPlayerActivity,
) : Player.Listener {
    /**
     * Events fired together arrive as one batch, so several simultaneous changes give a single
     * refresh.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        if (events.containsAny(
                Player.EVENT_IS_PLAYING_CHANGED,
                Player.EVENT_TIMELINE_CHANGED,
                Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                Player.EVENT_REPEAT_MODE_CHANGED,
                Player.EVENT_MEDIA_ITEM_TRANSITION,
                Player.EVENT_MEDIA_METADATA_CHANGED,
            )
        ) {
            refreshTarget.refresh()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Toast.makeText(toastContext, "Cannot play this audio. Check file access.", Toast.LENGTH_LONG).show()
    }
}
