/*
 * Keeps a foreground notification up while MoveQueue has pending requests and stops once the count
 * reaches zero. MoveQueue starts it on each enqueue and calls refresh after each completion. The
 * static running reference lets refresh reach the live instance so it can decide whether to stop.
 */
package app.iso.gk.utils

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Foreground service shown while move requests are queued. */
class MoveQueueService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Lets the companion refresh reach this instance without binding.
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppNotifications.register(this)
        try {
            // If startForeground throws, the failure is logged, the notification refreshed and the
            // service stopped instead of crashing.
            startForeground(4203, TransferQueueNotifications.notification(application))
        } catch (error: RuntimeException) {
            LibraryDebugLog.mark(this, "move.queue.foreground.unavailable", error.javaClass.simpleName)
            TransferQueueNotifications.refresh(application)
            stopSelf()
            return START_NOT_STICKY
        }
        // If every request finished before this command arrived, update stops the service at once.
        update()
        return START_NOT_STICKY
    }

    private fun update() {
        if (MoveQueue.pendingCount == 0) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else {
            TransferQueueNotifications.refresh(application)
        }
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // DETACH leaves the notification shown after the service leaves the foreground.
        stopForeground(STOP_FOREGROUND_DETACH)
        TransferQueueNotifications.refresh(application)
        stopSelf()
    }

    override fun onDestroy() {
        // Compared by identity so an older instance being destroyed does not clear a newer one.
        if (running === this) running = null
        super.onDestroy()
    }

    companion object {
        private var running: MoveQueueService? = null

        fun refresh(app: Application) {
            TransferQueueNotifications.refresh(app)
            running?.update()
        }
    }
}
