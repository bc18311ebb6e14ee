/*
 * Reads and writes the new-media indicator switch, which defaults to on, and refreshes the
 * indicators after every change.
 */
package app.iso.gk.utils

import android.content.Context

object NewMediaIndicatorPrefs {

    fun enabled(c: Context): Boolean = c.getSharedPreferences("media_indicators", Context.MODE_PRIVATE)
        .getBoolean("show_new", true)

    fun setEnabled(c: Context, value: Boolean) {
        c.getSharedPreferences("media_indicators", Context.MODE_PRIVATE)
            .edit().putBoolean("show_new", value).apply()
        MediaArrivals.get(c).refreshIndicators()
    }
}
