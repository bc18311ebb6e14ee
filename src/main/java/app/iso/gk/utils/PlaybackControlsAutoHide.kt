/*
 * Runs a main-thread timer that calls hide once the configured delay passes, restarting it on
 * resume, on touch release and on relevant preference changes. The resumed and closed flags gate
 * both scheduling and the run itself, so nothing fires while paused or after close. The
 * constructor hooks into the activity lifecycle and the preference store, and close detaches from
 * both.
 */
package app.iso.gk.utils

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class PlaybackControlsAutoHide(
    private val activity: FragmentActivity,
    private val hide: () -> Unit,
    private val show: () -> Unit,
    private val photo: () -> Boolean = { false },
) : DefaultLifecycleObserver {
    private val handler = Handler(Looper.getMainLooper())
    private var resumed = false
    private var closed = false

    // Hides only while the window has focus; otherwise waits another timeout.
    private val task = Runnable {
        if (!closed && resumed) if (activity.hasWindowFocus()) hide() else arm()
    }
    // A change to auto_hide first shows the controls and then restarts the timer. A change to
    // delay_seconds only restarts it, picking up the new timeout. Any other key, including a null
    // key, returns without touching the timer.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "auto_hide" -> show()
            "delay_seconds" -> {}
            else -> return@OnSharedPreferenceChangeListener
        }
        arm()
    }

    init {
        activity.lifecycle.addObserver(this)
        PlaybackControlsPrefs.prefs(activity).registerOnSharedPreferenceChangeListener(listener)
    }

    fun hold() = handler.removeCallbacks(task)
    // Any touch cancels the pending hide, so the controls stay up while a finger is down; only
    // ACTION_UP or ACTION_CANCEL schedules it again.
    fun touch(event: MotionEvent) {
        hold(); if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) arm()
    }

    // Cancelling first keeps at most one hide pending. When auto-hide is off, nothing is posted
    // and the controls stay visible. With the default 10 seconds, the task is posted 10000 ms out.
    fun arm() {
        handler.removeCallbacks(task)
        if (!closed && resumed && PlaybackControlsPrefs.enabled(activity, photo()))
            handler.postDelayed(task, PlaybackControlsPrefs.timeoutMs(activity, photo()).toLong())
    }

    override fun onResume(owner: LifecycleOwner) {
        resumed = true; arm()
    }

    override fun onPause(owner: LifecycleOwner) {
        resumed = false; hold()
    }

    override fun onDestroy(owner: LifecycleOwner) = close()
    // closed is never reset, so arm and the task do nothing after this; onDestroy also reaches it.
    fun close() {
        closed = true; hold()
        PlaybackControlsPrefs.prefs(activity).unregisterOnSharedPreferenceChangeListener(listener)
        activity.lifecycle.removeObserver(this)
    }
}
