/*
 * Keeps per-URI playback positions in private shared preferences, keyed by a hash of the URI. Both
 * read and save pass values through validPosition. Zero means no entry, so save removes the key
 * instead of storing 0.
 */
package app.iso.gk.utils

import android.content.Context
import java.security.MessageDigest

class VideoResumePosition(context: Context) {
    private val prefs = context.getSharedPreferences("video_resume_positions", Context.MODE_PRIVATE)

    /** Preference key: hex SHA-256 of the URI. */
    private fun key(uri: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(uri.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun read(uri: String, duration: Long): Long = validPosition(prefs.getLong(key(uri), 0L), duration)

    fun save(uri: String, position: Long, duration: Long, ended: Boolean = false) {
        val value = if (ended) 0L else validPosition(position, duration)
        val storageKey = key(uri)
        // A missing key also reads as 0, so clearing an absent entry or saving an unchanged value
        // writes nothing.
        if (prefs.getLong(storageKey, 0L) == value) return
        prefs.edit().also { edit ->
            if (value == 0L) edit.remove(storageKey) else edit.putLong(storageKey, value)
        }.apply()
    }

    companion object {
        /**
         * Accepts a position only if it is positive and before the end; a duration <= 0 accepts
         * any positive position. For example, 5000 of 5000 becomes 0.
         */
        fun validPosition(position: Long, duration: Long): Long =
            if (position > 0L && (duration <= 0L || position < duration)) position else 0L
    }
}
