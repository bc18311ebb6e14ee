/*
 * Stores the flag that hides sync notifications in private shared preferences. Changing the flag
 * asks DuplicateScanCompletion to refresh notification visibility. Turning hiding on also cancels
 * this app's active notifications that match the folder-request channel or a fixed id. syncTitle
 * sorts notification titles.
 */
package app.iso.gk.sync

import android.app.NotificationManager
import android.content.Context

import app.iso.gk.utils.DuplicateScanCompletion

object SyncPreferences {
    private fun prefs(c: Context) = c.getSharedPreferences("sync_notifications", Context.MODE_PRIVATE)
    fun hidden(c: Context) = prefs(c).getBoolean("hideNotifications", false)
    fun setHidden(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("hideNotifications", value).apply()
        DuplicateScanCompletion.refreshSyncNotificationVisibility()
        if (value) {
            // Hiding also cancels any shown folder-request notifications.
            val manager = c.getSystemService(NotificationManager::class.java)
            manager.activeNotifications
                .filter { it.notification.channelId == "sync_folder_requests" || it.id == 47843 }
                .forEach { manager.cancel(it.tag, it.id) }
        }
    }
    /**
     * Matches sync anywhere, ignoring case, so Resync done qualifies; the listed titles must match
     * exactly.
     */
    internal fun syncTitle(title: String) = title.contains("sync", true) ||
        title in setOf("Device paired", "Device unpaired", "Folder pairing accepted", "Folder pair removed")
}
