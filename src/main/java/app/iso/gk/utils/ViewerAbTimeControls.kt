/*
 * Drives the player's A-B loop panel. The loop button opens the panel, and its start and end
 * actions toggle loop points at the playback position through range and setRange. Its trim and GIF
 * actions pass on only a range whose end is after its start. A main-thread tick refreshes
 * everything every 100 ms between onResume and onPause, so the panel and seek bar markers follow
 * the toolbar and range.
 */
package app.iso.gk.utils

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import app.iso.gk.databinding.ActivityVideoPlayerBinding

/** Binds the A-B loop panel to the player controls. */
class ViewerAbTimeControls(
    private val owner: LifecycleOwner,
    private val b: ActivityVideoPlayerBinding,
    private val player: Player,
    private val key: () -> Long,
    private val range: () -> Pair<Long?, Long?>,
    private val trim: ((Long, Long) -> Unit)? = null,
    private val gif: ((Long, Long) -> Unit)? = null,
    private val setRange: (Long?, Long?) -> Unit,
) : DefaultLifecycleObserver {
    /**
     * Identifies the media the panel state belongs to. refresh resets opened whenever key()
     * changes.
     */
    private var mediaKey: Long? = null
    private var opened = false
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable { override fun run() { refresh(); handler.postDelayed(this, 100) } }

    init {
        b.btnAbLoop.setOnClickListener { mediaKey = key(); opened = true; refresh() }
        // Inside the start and end lambdas, b means the range end and shadows the binding.
        // Pressing start when A is set clears A. Otherwise A becomes the current position, unless
        // that position is not before B, and playback jumps to A once both ends exist.
        b.abTimeControls.configure(
            start = {
                val (a, b) = range(); val now = player.currentPosition.coerceAtLeast(0)
                when { a != null -> setRange(null, b); b != null && now >= b -> invalidRange(); else -> { setRange(now, b); if (b != null) { player.seekTo(now) } } }; refresh()
            },
            end = {
                val (a, b) = range(); val now = player.currentPosition.coerceAtLeast(0)
                when { b != null -> setRange(a, null); a != null && now <= a -> invalidRange(); else -> { setRange(a, now); if (a != null) { player.seekTo(a) } } }; refresh()
            },
            clear = { setRange(null, null); opened = false; refresh() },
            trim = { run { val (a, b) = range(); if (a != null && b != null && b > a) trim?.invoke(a, b) } },
            gif = { run { val (a, b) = range(); if (a != null && b != null && b > a) gif?.invoke(a, b) } },
        )
        owner.lifecycle.addObserver(this)
    }
    /**
     * Removing the tick before posting keeps repeated resumes from stacking loops.
     */
    override fun onResume(owner: LifecycleOwner) { handler.removeCallbacks(tick); handler.post(tick) }
    override fun onPause(owner: LifecycleOwner) { handler.removeCallbacks(tick) }
    override fun onDestroy(owner: LifecycleOwner) { handler.removeCallbacks(tick); b.seekBarVideoProgress.showLoop(null, null, 0) }

    private fun invalidRange() { Toast.makeText(b.root.context, "B must be later than A", Toast.LENGTH_SHORT).show() }

    private fun refresh() {
        // After a media change, the panel starts open only if the range already has an A point.
        if (mediaKey != key()) { mediaKey = key(); opened = range().let { it.first != null} }
        val (a, z) = range(); val visible = b.videoControlsToolbar.visibility == View.VISIBLE
        b.abTimeControls.isVisible = visible && opened
        b.btnAbLoop.isVisible = visible && !opened
        b.btnAbLoop.isSelected = a != null && z != null && z > a
        // Trim needs the panel open, B after A, a trim callback and a visible parent of the edit
        // button. GIF also needs its own callback.
        val trimEnabled = opened && a != null && z != null && z > a && trim != null && b.btnEdit.parent.let { it as View }.isVisible
        b.abTimeControls.display(a, z, trimEnabled, trimEnabled && gif != null)
        b.seekBarVideoProgress.showLoop(a, z, player.duration)
    }
}
