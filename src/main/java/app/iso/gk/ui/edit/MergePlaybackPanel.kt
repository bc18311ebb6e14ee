/*
 * Keeps a segment bar and a media3 Player in step in both directions. attach stores the player and
 * wires the bar's scrub callbacks to pause, seek and resume it. It also ties a 100 ms polling loop
 * to the owner's lifecycle: the loop starts on onStart, stops on onStop, and the player reference
 * is dropped on onDestroy. The loop copies the player's item index and position into the bar
 * unless a trim or a scrub is under way. setSegments and previewTrim change the bar directly,
 * without touching the player.
 */
package app.iso.gk.ui.edit

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import app.obvoto.shared.editor.MergeTimelineClip

/**
 * The merge screen's timeline under the preview: a [MergeSegmentBar] whose playhead follows the
 * attached player, and whose scrubbing seeks it.
 */
class MergePlaybackPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    internal val bar = MergeSegmentBar(context)
    /** Set while a clip edge is dragged, so the playhead stops following the player. */
    var isTrimming = false
    private var player: Player? = null
    private var scrubbing = false
    private var resumeAfterScrub = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 100 ms. Once player is null it returns before reposting, which ends the
     * loop even without onStop.
     */
    private val follow = object : Runnable {
        override fun run() {
            val current = player ?: return
            if (!isTrimming && !scrubbing && bar.clips.isNotEmpty()) {
                // The player's index is clamped to the bar's clips; for example, item 4 with 3
                // clips shows clip 2 as active.
                bar.active = current.currentMediaItemIndex.coerceIn(0, bar.clips.lastIndex)
                bar.position = current.currentPosition.coerceAtLeast(0L)
            }
            handler.postDelayed(this, 100L)
        }
    }

    init {
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, (56 * resources.displayMetrics.density).toInt()))
    }

    fun attach(player: Player, owner: LifecycleOwner) {
        this.player = player
        bar.onScrubStart = {
            scrubbing = true
            resumeAfterScrub = player.isPlaying
            player.pause()
        }
        // Scrubbing onto a clip index the player does not have is ignored.
        bar.onScrub = { index, position -> if (index < player.mediaItemCount) player.seekTo(index, position) }
        bar.onScrubEnd = {
            scrubbing = false
            if (resumeAfterScrub) player.play()
        }
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Each onStart posts the loop once, and onStop removes it, so start and stop cycles do
            // not stack runners.
            override fun onStart(owner: LifecycleOwner) { handler.post(follow) }
            override fun onStop(owner: LifecycleOwner) { handler.removeCallbacks(follow) }
            override fun onDestroy(owner: LifecycleOwner) { this@MergePlaybackPanel.player = null }
        })
    }

    fun setSegments(clips: List<MergeTimelineClip>) {
        bar.clips = clips
        // Keeps the active index in range. For an empty list, lastIndex -1 is raised to 0, because
        // coerceIn with a maximum below its minimum would throw.
        bar.active = bar.active.coerceIn(0, clips.lastIndex.coerceAtLeast(0))
    }

    /** Shows the clip being trimmed as the active one, from its start. */
    fun previewTrim(index: Int, start: Long, end: Long) {
        // An out-of-range index or an empty or inverted span is ignored. start and end only gate
        // the call; the playhead is reset to 0.
        if (index !in bar.clips.indices || end <= start) return
        bar.active = index
        bar.position = 0L
    }
}
