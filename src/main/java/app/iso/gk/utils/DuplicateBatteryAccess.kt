/*
 * Checks and requests exemption from battery optimizations for this package, and records in
 * private shared preferences whether the user has been asked. Callers can use prompted and
 * markPrompted to ask only once.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object DuplicateBatteryAccess {
    fun allowed(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(context.packageName)

    /**
     * Opens the system prompt for this package alone, while settingsIntent opens the general list
     * of apps.
     */
    fun requestIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))

    fun settingsIntent(): Intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("duplicate_background_access", Context.MODE_PRIVATE)

    fun prompted(context: Context): Boolean =
        prefs(context).getBoolean("prompted", false)

    fun markPrompted(context: Context) {
        // apply updates memory at once and writes to disk asynchronously.
        prefs(context).edit().putBoolean("prompted", true).apply()
    }
}
