/*
 * Creates the app's notification channels and posts notifications without throwing when posting is
 * not allowed. register builds each channel from one local helper, in which a single important
 * flag chooses both importance and sound. Progress channels are quiet and low importance, while
 * results, failures, receipts and invitations make a sound. post checks the Android 13 runtime
 * permission first and turns a refusal or a SecurityException into a false result. The constants
 * are the channel ids callers pass when building notifications.
 */
package app.iso.gk.utils

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object AppNotifications {
    /**
     * Each constant equals a channel id created in register, so notifications built with it land
     * in an existing channel.
     */
    const val EDIT_PROGRESS = "editor_processing"
    const val EDIT_COMPLETE = "editor_complete"
    const val SCAN_COMPLETE = "duplicate_scan_complete"
    const val DELETE_COMPLETE = "delete_complete"
    const val TRANSFER_FAILURE = "transfer_failure"
    const val PLUGIN_PROGRESS = "plugin_progress"
    const val PLUGIN_COMPLETE = "plugin_complete"

    /**
     * Returns true only when notify was called without error, letting callers react to an unposted
     * notification instead of catching.
     */
    fun post(context: Context, id: Int, notification: Notification): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        return try {
            NotificationManagerCompat.from(context).notify(id, notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    fun register(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Example: important set to true gives IMPORTANCE_DEFAULT and the default notification
        // sound, while false gives IMPORTANCE_LOW and no sound.
        fun channel(id: String, name: String, description: String, important: Boolean) =
            NotificationChannel(
                id,
                name,
                if (important) NotificationManager.IMPORTANCE_DEFAULT else NotificationManager.IMPORTANCE_LOW
            ).apply {
                this.description = description
                // A null sound uri makes the channel silent; the usage attributes are passed in
                // both cases.
                setSound(
                    if (important) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) else null,
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                )
            }
        // Recreating a channel that already exists keeps its importance as set, so calling
        // register again is harmless; fourteen channels are created in a single call.
        manager.createNotificationChannels(listOf(
            channel("device_sync", "Device sync progress", "Incoming and outgoing sync progress. Tap to return to Sync.", false),
            channel("sync_folder_requests", "Sync folder invitations", "Choose a destination for a folder shared by a paired device.", true),
            channel("editor_processing", "Media editing progress", "Background photo and video processing progress.", false),
            channel("editor_complete", "Media editing completed", "Completed media processing and errors requiring attention.", true),
            channel("duplicate_scan", "Duplicate scan progress", "Ongoing scans and cancellation. Progress stays silent.", false),
            channel("duplicate_scan_complete", "Duplicate scan results", "A scan has finished. Tap to review its results.", true),
            channel("delete_progress", "Deletion progress", "Progress while files are recycled or deleted.", false),
            channel("delete_complete", "Deletion completed", "A delete or recycle operation has finished.", true),
            channel("move_progress", "Move and copy progress", "Progress for file transfers.", false),
            channel("move_queue", "Transfer queue", "Background transfers waiting or running.", false),
            channel("move_receipts", "Completed transfers and auto-organize", "Receipts for successful moves, copies, and automatic organization.", true),
            channel("transfer_failure", "Transfer problems", "Moves or copies that need your attention.", true),
            channel("plugin_progress", "Plugin progress", "Progress for optional tools such as Cache Cleaner and Delete Empty Folders.", false),
            channel("plugin_complete", "Plugin completed", "Completed optional tools and problems requiring attention.", true)
        ))
    }
}
