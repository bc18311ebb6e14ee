package app.iso.gk.sync

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.AppNotifications
import java.io.File

/**
 * Foreground service that keeps the process alive while it serves paired devices (the listener of
 * DeviceSync.serve) and while an outgoing run or a Tap to Share transfer ("outgoing", "quickTap")
 * is in progress. DeviceSync stops it when neither a transfer nor the listener is left.
 */
class SyncService : Service() {
    private val observer = Observer<SyncActivity.State> { value ->
        if (running && !SyncPreferences.hidden(this)) {
            getSystemService(NotificationManager::class.java).notify(ID, notification(this, value))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        DeviceSync.init(this)
        AppNotifications.register(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            startForeground(ID, notification(this, SyncActivity.current))
        } catch (error: Exception) {
            // Android refuses a foreground start from the background: wait until the app is opened.
            if (Build.VERSION.SDK_INT >= 31 && error is ForegroundServiceStartNotAllowedException) {
                backgroundRestricted = true
                SyncDiagnostics.event("service.background_restricted", error = error)
                stopSelf()
                return START_NOT_STICKY
            }
            throw error
        }
        if (!running) {
            running = true
            SyncActivity.state.observeForever(observer)
        }
        // Outgoing runs and Tap to Share transfers keep the service alive; the listener is started
        // for every start so the paired device can answer.
        if (intent?.getBooleanExtra("quickTap", false) != true && DeviceSync.enabled(this)) {
            runCatching { DeviceSync.serve() }.onFailure { SyncDiagnostics.event("service.listen_failed", error = it) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (running) SyncActivity.state.removeObserver(observer)
        running = false
        super.onDestroy()
    }

    companion object {
        private const val ID = 47842

        @Volatile var running = false
            private set

        /** Set when Android refused the foreground start; cleared when the app comes to the foreground. */
        @Volatile var backgroundRestricted = false
            private set

        fun foregroundOpened() {
            backgroundRestricted = false
        }

        fun notification(c: Context, state: SyncActivity.State): Notification {
            val open = PendingIntent.getActivity(
                c, ID, Intent(c, MainActivity::class.java).putExtra("showDeviceSync", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            return NotificationCompat.Builder(c, "device_sync")
                .setSmallIcon(R.drawable.ic_move)
                .setContentTitle(if (state.incoming) "Receiving from paired device" else if (state.active) "Syncing" else "Device sync")
                .setContentText(state.detail)
                .setOnlyAlertOnce(true)
                .setOngoing(state.active)
                .setContentIntent(open)
                .apply { if (state.active && state.total > 0) setProgress(state.total, state.completed, false) }
                .build()
        }

        /**
         * Tool data under `tool-sync/<profile>/<kind>` changed (key `tool-<profile>-<kind>`): folders
         * synced from there are marked changed for the next instant upload.
         */
        fun pend(c: Context, key: String) {
            val name = key.removePrefix("tool-")
            val root = File(c.filesDir.canonicalFile, "tool-sync/${name.substringBeforeLast('-')}/${name.substringAfterLast('-')}")
            SyncInstantUpload.metadataChanged(c, listOf(root.path))
        }
    }
}
