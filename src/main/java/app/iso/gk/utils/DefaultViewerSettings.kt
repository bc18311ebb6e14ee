/*
 * Opens the system settings where this app's link defaults are managed. On API 31 and later, the
 * open-by-default screen is tried first, with the app details screen as the fallback. A screen
 * that is missing or refused is skipped; if none launches, a message is shown.
 */
package app.iso.gk.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object DefaultViewerSettings {

    fun intents(context: Context): List<Intent> {
        val packageUri = Uri.parse("package:${context.packageName}")
        return buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, packageUri))
            }
            add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))
        }
    }

    fun open(context: Context) {
        for (intent in intents(context)) {
            try {
                context.startActivity(intent)
                // Stops after the first screen that launches.
                return
            } catch (_: ActivityNotFoundException) {
                // Try the next settings screen.
            } catch (_: SecurityException) {
                // Try the next settings screen.
            }
        }
        context.showMessage("Android app settings are unavailable on this device")
    }
}
