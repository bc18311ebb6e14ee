/*
 * Keeps editor background jobs running as a foreground service. It shows the first notification in
 * EditorBackgroundWork.jobs and holds a partial wake lock while the service lives. If there are no
 * jobs when it starts, the service stops at once.
 */
package app.iso.gk.utils

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

class EditorProcessingService : Service() {
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppNotifications.register(this)
        val notification = EditorBackgroundWork.jobs.values.firstOrNull()
        if (notification == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Android 15 and later use the media processing type, Q through 14 use data sync, and
        // older versions declare no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            startForeground(
                7399,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING,
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                7399,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(7399, notification)
        }
        // The lock is acquired once per service instance. Its timeout of 6*60*60*1000 = 21,600,000
        // ms releases it after six hours.
        if (wakeLock == null) {
            wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obvoTo:editor")
                .apply { acquire(6 * 60 * 60 * 1000L) }
        }
        // The jobs map is checked again after startForeground, so the service can stop even though
        // it has already entered the foreground.
        if (EditorBackgroundWork.jobs.isEmpty()) stopSelf()
        return START_NOT_STICKY
    }

    /**
     * The system calls this when the foreground type's time limit runs out, and the service then
     * drops its notification and stops.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // The held check skips a lock that its timeout has already released.
        wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        EditorBackgroundWork.serviceRequested = false
        super.onDestroy()
    }
}
