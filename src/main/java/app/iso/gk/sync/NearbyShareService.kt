/*
 * Runs a foreground service with an ongoing low-importance notification while nearby sharing is
 * active, and hands the actual discovery state to NearbyShare. A start with action "off", which
 * the notification's stop button sends, stops discovery and ends the service unless NearbyShare
 * still reports work. A start with action "discover" begins discovery only after the foreground
 * notification is up.
 */
package app.iso.gk.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.iso.gk.R
import app.iso.gk.ui.QuickSendActivity

class NearbyShareService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Initialised on every start, because the notification action can start the service on its
        // own.
        NearbyShare.init(this)
        if (intent?.action == "off") {
            NearbyShare.stopDiscovery()
            // The service stays alive if NearbyShare still has work, even after discovery stops.
            if (!NearbyShare.working()) stopSelf()
            return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                "nearby_share",
                "Nearby Quick Share",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // Tapping the notification opens QuickSendActivity, and its action button sends "off" back
        // to this service.
        val open = PendingIntent.getActivity(
            this,
            47861,
            Intent(this, QuickSendActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val off = PendingIntent.getService(
            this,
            47861,
            Intent(this, NearbyShareService::class.java).setAction("off"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        try {
            startForeground(
                47861,
                NotificationCompat.Builder(this, "nearby_share")
                    .setSmallIcon(R.drawable.ic_share)
                    .setContentTitle("Nearby Quick Share")
                    .setContentText("Open to manage discovery and incoming shares")
                    .setContentIntent(open)
                    .setOngoing(true)
                    .addAction(0, "Stop discovery", off)
                    .build(),
            )
        } catch (_: RuntimeException) {
            // If startForeground throws, NearbyShare is told and the service stops rather than
            // running without a notification.
            NearbyShare.serviceStopped()
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent?.action == "discover") NearbyShare.startDiscovery()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Lets NearbyShare know the service is gone, whatever the reason it stopped.
        NearbyShare.serviceStopped()
        super.onDestroy()
    }
}
