/*
 * Coordinates the playback-mode button, a photo slideshow timer on the main thread and the
 * player's repeat mode. Shared flags decide whether the timer runs: photo, allowed, running and
 * mode. Each state change goes through apply() or schedule(). The advance callback reports whether
 * a next item exists. Preference changes made elsewhere are picked up through a listener. The
 * timer only runs while the owner is resumed. showMedia must be called whenever the displayed item
 * changes.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import app.iso.gk.ui.offcanvas.SharedChoiceDialog
import app.iso.gk.ui.viewer.SharedViewerPlaybackModeButton

internal class ViewerPlaybackModeControl(private val owner: LifecycleOwner, private val button: SharedViewerPlaybackModeButton, private val player: Player, private val advance: () -> Boolean) : DefaultLifecycleObserver {
    /**
     * Called at the end of every schedule(), after the timer is set or cleared.
     */
    var onPhotoStateChanged: (() -> Unit)? = null
    private val prefs = button.context.getSharedPreferences("viewer_playback_mode", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    private var mode = ViewerPlaybackMode.get(button.context)
    private var photo = false
    private var running = false
    private var allowed = true
    val hasPhotoTransport get() = photo && allowed && mode == ViewerPlaybackMode.SLIDESHOW
    val isPhotoPlaying get() = photo && running
    /**
     * Slideshow moves to the next item and stops when advance fails. Play-once stops after one
     * interval, and loop-one keeps ticking. schedule() then re-posts the timer only if it is still
     * running.
     */
    private val timer = Runnable { if (photo && running && allowed && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) { when (mode) { ViewerPlaybackMode.SLIDESHOW -> if (!advance()) running = false; ViewerPlaybackMode.PLAY_ONCE -> running = false; ViewerPlaybackMode.LOOP_ONE -> {} }; schedule() } }
    /**
     * A new photo duration restarts the pending delay. A mode written elsewhere is re-read, and
     * the slideshow starts automatically for photos.
     */
    private val changed = SharedPreferences.OnSharedPreferenceChangeListener { _, k -> when (k) { "photoSeconds" -> schedule(); "mode" -> { mode = ViewerPlaybackMode.get(button.context); running = photo && allowed && mode == ViewerPlaybackMode.SLIDESHOW; apply() } } }
    /**
     * When a video ends in slideshow mode, the viewer advances, or restarts the same video if
     * there is no next item.
     */
    private val listener = object : Player.Listener { override fun onPlaybackStateChanged(state: Int) { if (!photo && allowed && state == Player.STATE_ENDED && mode == ViewerPlaybackMode.SLIDESHOW && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) { running = true; if (!advance()) { player.seekTo(0); player.play() } } } }
    /**
     * handleEnded is false here so that creating the control does not restart a video that has
     * already ended.
     */
    init { apply(handleEnded = false); prefs.registerOnSharedPreferenceChangeListener(changed); player.addListener(listener); owner.lifecycle.addObserver(this); button.setOnClickListener {
        val modes = ViewerPlaybackMode.values()
        // Choosing a mode saves it. For photos, only slideshow sets running, and apply() then
        // reacts to a video that has already ended.
        SharedChoiceDialog.show(button.context, "Playback mode", modes.map { it.label }, mode.ordinal, "Photo duration", { val values = intArrayOf(2,3,5,10,15,30); SharedChoiceDialog.show(button.context, "Photo duration", values.map { "$it seconds" }, values.indexOf(prefs.getInt("photoSeconds", 5))) { i -> prefs.edit().putInt("photoSeconds", values[i]).apply() } }) { i -> mode = modes[i]; ViewerPlaybackMode.set(button.context, mode); if (photo) running = mode == ViewerPlaybackMode.SLIDESHOW; apply() }
    } }
    /**
     * Each new item resets running, so a photo starts playing on its own only under slideshow
     * mode.
     */
    fun showMedia(isVideo: Boolean, enabled: Boolean = true) { photo = !isVideo; allowed = enabled; mode = ViewerPlaybackMode.get(button.context); running = photo && allowed && mode == ViewerPlaybackMode.SLIDESHOW; apply(handleEnded = false) }
    /**
     * Has no effect for videos or while disabled.
     */
    fun togglePhoto() { if (!photo || !allowed) return; running = !running; schedule() }
    /**
     * The delay is clamped to 1–60 seconds: a stored 5 gives 5000 ms, and 90 gives 60000 ms.
     */
    private fun schedule() { handler.removeCallbacks(timer); if (photo && running && allowed && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) handler.postDelayed(timer, prefs.getInt("photoSeconds", 5).coerceIn(1, 60) * 1_000L); onPhotoStateChanged?.invoke() }
    private fun apply(handleEnded: Boolean = true) {
        if (mode != ViewerPlaybackMode.SLIDESHOW) running = false
        button.mode = mode.option
        // While disabled, the video loops regardless of the chosen mode.
        player.repeatMode = if (mode == ViewerPlaybackMode.LOOP_ONE || !allowed) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        // When the mode changes after a video has ended, slideshow advances (or restarts the
        // video) and loop-one restarts it. Play-once leaves the video ended.
        if (handleEnded && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !photo && allowed && player.playbackState == Player.STATE_ENDED && mode != ViewerPlaybackMode.PLAY_ONCE) {
            if (mode == ViewerPlaybackMode.SLIDESHOW) running = true
            if (mode != ViewerPlaybackMode.SLIDESHOW || !advance()) { player.seekTo(0) ; player.play() }
        }
        schedule()
    }
    override fun onResume(owner: LifecycleOwner) = schedule()
    /**
     * running is kept, so onResume re-posts the timer.
     */
    override fun onPause(owner: LifecycleOwner) = handler.removeCallbacks(timer)
    override fun onDestroy(owner: LifecycleOwner) { handler.removeCallbacks(timer); prefs.unregisterOnSharedPreferenceChangeListener(changed); player.removeListener(listener); button.setOnClickListener(null) }
}
