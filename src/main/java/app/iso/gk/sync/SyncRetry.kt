/*
 * Keeps the retry interval in device settings, with a default of 30 seconds clamped to 15–3600;
 * delay converts it to milliseconds.
 */
package app.iso.gk.sync

import android.content.Context
import kotlin.ranges.coerceIn

object SyncRetry {
    fun seconds(c: Context): Int = DeviceSync.settings(c)
        .optInt("syncRetrySeconds", 30)
        .coerceIn(15, 3600)

    fun delay(c: Context): Long = seconds(c) * 1_000L

    fun set(c: Context, seconds: Int) {
        require(seconds in 15..3600)
        DeviceSync.store.update { it.put("syncRetrySeconds", seconds) }
    }
}
