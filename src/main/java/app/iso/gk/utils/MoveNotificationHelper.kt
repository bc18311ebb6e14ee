/*
 * Shows move and copy progress as one throttled, ongoing notification, then replaces it with a
 * cancel notice or a per-transfer "receipt" notification. Each receipt is first saved as JSON in
 * the "pending_move_receipts" preferences under its numeric id, then queued on the main-thread
 * handler at least one second after the previous one. A receipt's saved entry is removed only
 * after it is delivered, so flushReceipts can re-queue any that were blocked or failed. The shared
 * fields are guarded by synchronizing on this object, because callers may run on worker threads
 * while delivery runs on the main looper.
 */
package app.iso.gk.utils

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import org.json.JSONObject

object MoveNotificationHelper {

    private const val NOTIFICATION_ID = 4202
    private const val CHANNEL_ID = "move_progress"
    /**
     * Uptime, in ms, at which the most recently queued receipt is due; later receipts are
     * scheduled one second past it.
     */
    private var nextReceipt = 0L
    /**
     * Elapsed-realtime stamp of the last progress update that was posted, used to drop updates
     * that arrive less than 1000 ms apart.
     */
    private var lastProgress = 0L
    /**
     * Ids of receipts posted to the handler but not yet delivered, so one id is never queued
     * twice.
     */
    private val scheduled = linkedSetOf<Int>()
    private val handler = Handler(Looper.getMainLooper())

    fun showProgress(context: Context, moved: Int, total: Int, albumName: String, copy: Boolean = false) {
        // Only the check-and-set is locked, so two racing callers cannot both pass within the same
        // second; building and posting happen outside the lock.
        synchronized(this) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastProgress < 1000) return
            lastProgress = now
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_move)
            .setContentTitle(if (copy) "Copying media" else context.getString(R.string.move_notification_title))
            .setContentText(
                if (copy) "Copying $total files to $albumName"
                else context.getString(R.string.move_notification_progress, total, albumName)
            )
            .setSubText(context.getString(R.string.move_notification_count, moved, total))
            .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, Intent(context, MainActivity::class.java).putExtra("showTransferProgress", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(total.coerceAtLeast(1), moved.coerceAtLeast(0), false)
        post(context, builder)
    }

    fun showComplete(context: Context, moved: Int, albumName: String, copy: Boolean = false) {
        // The ongoing progress notification is removed first, so the receipt stands alone.
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        // A copy that produced nothing posts no receipt; a move with zero files reaches
        // showReceipt, which drops it because its total is 0.
        if (copy && moved > 0) {
            saveAndPostReceipt(
                context,
                newReceiptId(context),
                "Copied $moved ${if (moved == 1) "file" else "files"}",
                "$moved$albumName"
            )
        } else if (!copy) {
            showReceipt(context, mapOf(albumName to moved), automated = false)
        }
    }

    /**
     * Ids start at 10001 and are stored in preferences, so they keep increasing across restarts;
     * the lock keeps concurrent callers in this process from getting the same id.
     */
    fun newReceiptId(context: Context): Int = synchronized(this) {
        val prefs = context.getSharedPreferences("move_receipts", Context.MODE_PRIVATE)
        val next = prefs.getInt("next_id", 10_000) + 1
        // apply writes to disk asynchronously, but the in-memory value updates at once, so the
        // next call reads the new id.
        prefs.edit().putInt("next_id", next).apply()
        next
    }

    fun showReceipt(
        context: Context,
        destinations: Map<String, Int>,
        automated: Boolean,
        receiptId: Int = newReceiptId(context)
    ) {
        // Destinations with zero or negative counts are dropped, so {A=2, B=0} becomes {A=2} with
        // total 2.
        val changed = destinations.filterValues { it > 0 }
        val total = changed.values.sum()
        if (total == 0) return
        // Automated receipts also mark the auto-organize screen as unread.
        if (automated) AutoOrganizeActivity.unread(context, true)
        val title = if (automated) {
            "Auto-organize: moved $total ${if (total == 1) "file" else "files"}"
        } else {
            "Moved $total ${if (total == 1) "file" else "files"}"
        }
        // One line per destination, built from its count and name.
        val detail = changed.entries.joinToString("\n") { (name, count) -> "$count$name" }
        saveAndPostReceipt(context, receiptId, title, detail)
    }

    fun showFailure(context: Context, count: Int, album: String, copy: Boolean = false) {
        saveAndPostReceipt(
            context,
            newReceiptId(context),
            if (copy) "Copy needs attention" else "Move needs attention",
            "$count files could not be ${if (copy) "copied" else "moved"}$album. Their originals were kept. Check folder access and available storage.",
            "transfer_failure"
        )
    }

    private fun saveAndPostReceipt(context: Context, id: Int, title: String, details: String, channel: String = "move_receipts") {
        val json = JSONObject()
            .put("title", title)
            .put("details", details)
            .put("time", System.currentTimeMillis())
            .put("channel", channel)
        // Saved before posting so the receipt survives a blocked permission, a disabled channel or
        // process death, and can be resent by flushReceipts.
        context.getSharedPreferences("pending_move_receipts", Context.MODE_PRIVATE)
            .edit()
            .putString(id.toString(), json.toString())
            .apply()
        postSavedReceipt(context, id, json)
    }

    fun receiptsEnabled(context: Context, channel: String = "move_receipts"): Boolean =
        if (
            canPostNotifications(context) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        ) {
            val manager = context.getSystemService(NotificationManager::class.java)
            // A channel that does not exist gives null, which is not IMPORTANCE_NONE, so receipts
            // count as enabled in that case.
            manager.getNotificationChannel(channel)?.importance != NotificationManager.IMPORTANCE_NONE
        } else false

    /**
     * Re-queues every saved receipt; postSavedReceipt skips ids that are already queued, so
     * calling this repeatedly does not duplicate them.
     */
    fun flushReceipts(context: Context) {
        context.getSharedPreferences("pending_move_receipts", Context.MODE_PRIVATE)
            .all
            .forEach { (id, value) ->
                runCatching {
                    postSavedReceipt(context, id.toInt(), JSONObject(value as String))
                }
            }
    }

    private fun postSavedReceipt(context: Context, id: Int, json: JSONObject) {
        val channel = json.optString("channel", "move_receipts")
        // The entry stays saved, so a later flush can post it once notifications are allowed.
        if (!receiptsEnabled(context, channel)) {
            return
        }
        // Receipts are spaced at least one second apart; a receipt already queued is not queued again.
        val delay = synchronized(this) {
            if (!scheduled.add(id)) return
            val now = SystemClock.uptimeMillis()
            // With nextReceipt 6000 and now 5200, the new due time is 7000 and the delay is 1800;
            // if nothing is pending and now is 9000, the delay is 1000.
            nextReceipt = maxOf(nextReceipt, now) + 1_000
            nextReceipt - now
        }
        // The application context is captured so the delayed runnable does not keep a
        // shorter-lived context alive.
        val app = context.applicationContext
        handler.postDelayed({
            // The id is released before delivery, so a failed receipt can be queued again by a
            // later flush.
            synchronized(this) { scheduled.remove(id) }
            deliverReceipt(app, id, json)
        }, delay)
    }

    private fun deliverReceipt(context: Context, id: Int, json: JSONObject) {
        val channel = json.optString("channel", "move_receipts")
        // Checked again because permission or channel settings may change during the delay.
        if (!receiptsEnabled(context, channel)) {
            LibraryDebugLog.mark(context, "move.receipt.blocked", "$id notification_permission_or_channel")
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        AppNotifications.register(context)
        val intent = Intent(context, MainActivity::class.java).putExtra("app.iso.gk.START_ALBUMS_TAB", true)
        val pending = PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, json.optString("channel", "move_receipts"))
            .setSmallIcon(R.drawable.ic_move)
            .setContentTitle(json.getString("title"))
            .setContentText(json.getString("details"))
            .setStyle(NotificationCompat.BigTextStyle().bigText(json.getString("details")))
            .setWhen(json.getLong("time"))
            .setShowWhen(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // A false result from AppNotifications.post is turned into a failure, so the saved entry
        // is kept for retry.
        runCatching {
            if (!AppNotifications.post(context, id, notification))
                throw IllegalStateException("Notification permission unavailable")
        }
            .onSuccess {
                // Only a successful post deletes the saved entry.
                context.getSharedPreferences("pending_move_receipts", Context.MODE_PRIVATE)
                    .edit()
                    .remove(id.toString()).apply()
                LibraryDebugLog.mark(context, "move.receipt.posted", "$id")
            }
            .onFailure { LibraryDebugLog.mark(context, "move.receipt.failed", "$id ${it.javaClass.simpleName}") }
    }
    /**
     * Reuses the progress notification id, so the ongoing bar is replaced by a dismissible notice;
     * it bypasses the one-second throttle.
     */
    fun showCanceled(context: Context, copy: Boolean = false) {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_move)
            .setContentTitle(if (copy) "Copy media" else context.getString(R.string.move_notification_title))
            .setContentText(if (copy) "Copy canceled" else context.getString(R.string.move_notification_canceled))
            .setOngoing(false)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        post(context, builder)
    }

    private fun post(context: Context, builder: NotificationCompat.Builder) {
        if (!canPostNotifications(context)) return
        createChannel(context)
        // Posting errors are swallowed, so a progress update can never break the transfer that
        // calls it.
        runCatching { AppNotifications.post(context, NOTIFICATION_ID, builder.build()) }
    }

    private fun canPostNotifications(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun createChannel(context: Context) {
        AppNotifications.register(context)
    }
}
