/*
 * Stores one auto-hide switch and one delay for playback controls in a private SharedPreferences
 * file shared by photos and videos. Every read and write goes through shared, which on its first
 * call migrates the older per-type keys and then marks the store so later calls skip the
 * migration. Delays are limited to DELAYS_SECONDS and fall back to 10 seconds. timeoutMs turns the
 * delay into milliseconds for the auto-hide timer and for PlayerView.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.media3.ui.PlayerView
import app.obvoto.shared.screens.viewerChromeDelays

object PlaybackControlsPrefs {
    private const val PREFS = "playback_controls"
    private const val KEY_ENABLED = "auto_hide"
    private const val KEY_DELAY = "delay_seconds"
    private const val KEY_SHARED = "shared_controls_v1"
    private const val DEFAULT_SECONDS = 10
    const val TIMEOUT_MS = DEFAULT_SECONDS * 1_000
    val DELAYS_SECONDS: List<Int> = viewerChromeDelays
    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Once, merges the former separate photo/video settings into the shared keys.
    private fun shared(context: Context, photo: Boolean): SharedPreferences = synchronized(this) {
        val store = prefs(context)
        if (!store.getBoolean(KEY_SHARED, false)) {
            // The legacy per-type value wins; failing that, the existing shared key is used, and
            // then true.
            val enabled = store.getBoolean(
                if (photo) "photo_auto_hide" else "video_auto_hide",
                store.getBoolean(KEY_ENABLED, true),
            )
            // A legacy or shared delay missing from DELAYS_SECONDS is replaced by DEFAULT_SECONDS
            // before it is stored.
            val seconds = store.getInt(
                if (photo) "photo_delay_seconds" else "video_delay_seconds",
                store.getInt(KEY_DELAY, DEFAULT_SECONDS),
            ).takeIf(DELAYS_SECONDS::contains) ?: DEFAULT_SECONDS
            store.edit()
                .putBoolean(KEY_ENABLED, enabled)
                .putInt(KEY_DELAY, seconds)
                .putBoolean(KEY_SHARED, true)
                .remove("photo_auto_hide").remove("video_auto_hide")
                .remove("photo_delay_seconds").remove("video_delay_seconds")
                .apply()
        }
        store
    }

    /**
     * The photo flag only picks which legacy keys the one-time migration reads; afterwards photo
     * and video get the same value.
     */
    fun enabled(context: Context, photo: Boolean = false) = shared(context, photo).getBoolean(KEY_ENABLED, true)
    fun setEnabled(context: Context, value: Boolean, photo: Boolean = false) = shared(context, photo).edit().putBoolean(KEY_ENABLED, value).apply()
    /**
     * Checking against the list again means a value written outside setDelaySeconds still yields
     * an allowed delay, or 10.
     */
    fun delaySeconds(context: Context, photo: Boolean = false) = shared(context, photo).getInt(KEY_DELAY, DEFAULT_SECONDS)
        .takeIf(DELAYS_SECONDS::contains) ?: DEFAULT_SECONDS

    fun setDelaySeconds(context: Context, seconds: Int, photo: Boolean = false) {
        // Throws IllegalArgumentException for any delay not in the list, so nothing invalid is
        // stored.
        require(seconds in DELAYS_SECONDS)
        shared(context, photo).edit().putInt(KEY_DELAY, seconds).apply()
    }

    fun timeoutMs(context: Context, photo: Boolean = false) = delaySeconds(context, photo) * 1_000
    /**
     * A timeout of 0 stops PlayerView from hiding its controller on its own. No photo flag is
     * passed here, so a first-time migration would read the video keys.
     */
    fun apply(player: PlayerView) {
        player.setControllerShowTimeoutMs(
            if (enabled(player.context)) timeoutMs(player.context) else 0
        )
    }
}
