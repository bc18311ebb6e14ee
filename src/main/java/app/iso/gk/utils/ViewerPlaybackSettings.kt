package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.view.KeyEvent

/** Volume, mute and screen brightness the media viewers share. */
object ViewerPlaybackSettings {
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("viewer_playback", Context.MODE_PRIVATE)

    fun volume(context: Context): Float = prefs(context).getFloat("volume", 1f).coerceIn(0f, 1f)

    fun setVolume(context: Context, value: Float) {
        prefs(context).edit().putFloat("volume", value.coerceIn(0f, 1f)).apply()
    }

    fun muted(context: Context): Boolean = prefs(context).getBoolean("muted", false)

    fun toggleMute(context: Context) {
        prefs(context).edit().putBoolean("muted", !muted(context)).apply()
    }

    /** The volume players use: zero while muted. */
    fun effectiveVolume(context: Context): Float = if (muted(context)) 0f else volume(context)

    /** The stored window brightness, 0..1; negative while the system decides. */
    fun brightness(context: Context): Float = prefs(context).getFloat("brightness", -1f)

    /** Stores the brightness and applies it to the window when given an activity. */
    fun setBrightness(context: Context, value: Float) {
        val brightness = value.coerceIn(0f, 1f)
        prefs(context).edit().putFloat("brightness", brightness).apply()
        (context as? Activity)?.window?.let { window ->
            window.attributes = window.attributes.apply { screenBrightness = brightness }
        }
    }

    /** The brightness the window shows now: its own, else the system's, else the middle. */
    fun currentBrightness(activity: Activity): Float =
        activity.window.attributes.screenBrightness.takeIf { it >= 0f }
            ?: runCatching {
                Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f
            }.getOrDefault(0.5f)

    /** Whether the activity shows media full screen (viewers and players). */
    fun mediaWindow(activity: Activity): Boolean = activity.javaClass.name.let {
        it.contains(".viewer.") || it.contains(".gallery.")
    }

    /** In a media window a volume key first ends a mute; returns true when it was used so. */
    fun volumeKey(activity: Activity, event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP && event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false
        if (!mediaWindow(activity) || !muted(activity)) return false
        if (event.action == KeyEvent.ACTION_DOWN) toggleMute(activity)
        return true
    }
}
