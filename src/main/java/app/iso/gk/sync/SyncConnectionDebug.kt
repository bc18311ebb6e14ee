/*
 * Tracks whether any activity is visible and summarizes the default network, logging each change
 * to SyncDiagnostics. After a network change it schedules a pairing refresh one second later.
 * install must run first: it sets the application and registers an activity lifecycle callback
 * that counts started activities, plus a default network callback that updates the shared network
 * string. fields() takes a snapshot of visibility, network, power and sync state, which most
 * events carry. The retry runnable runs on the main looper.
 */
package app.iso.gk.sync

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import java.util.concurrent.atomic.AtomicInteger

object SyncConnectionDebug {
    private var application: Application? = null
    /**
     * Counts activities that have started and not yet stopped; only the 0-to-1 and 1-to-0 steps
     * log foreground or background events.
     */
    internal val visible = AtomicInteger()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Checks the service state before waiting for DeviceSync and again inside the callback,
     * because the service may stop or sync may be disabled while it waits.
     */
    private val retry = Runnable {
        val app = application ?: return@Runnable
        if (!SyncService.running || SyncService.backgroundRestricted) return@Runnable
        DeviceSync.whenReady(app) {
            if (!SyncService.running || !DeviceSync.enabled(app)) return@whenReady
            SyncDiagnostics.event("connection.network_refresh", fields())
            SyncPairing.refresh(app, allowZeroAutomatic = true)
        }
    }
    val appVisible: Boolean get() = visible.get() > 0
    private fun networkChanged() {
        // Removing before posting debounces: if onAvailable and then onCapabilitiesChanged arrive
        // within a second, only one refresh runs, one second after the last of them.
        main.removeCallbacks(retry)
        main.postDelayed(retry, 1_000)
    }
    /**
     * Network callbacks write this and fields() reads it, so the latest summary must be visible
     * across threads.
     */
    @Volatile
    private var network = "unknown"

    fun install(app: Application) {
        // A repeated call returns here, so the callbacks are registered only once.
        if (application != null) return
        application = app
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (visible.incrementAndGet() == 1) SyncDiagnostics.event("connection.app_foreground", fields())
            }

            override fun onActivityStopped(activity: Activity) {
                if (visible.decrementAndGet() == 0) SyncDiagnostics.event("connection.app_background", fields())
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // Seeds the summary before any callback arrives; if the lookup throws, it falls back to
        // "unknown".
        network = runCatching { describe(manager.getNetworkCapabilities(manager.activeNetwork)) }.getOrDefault("unknown")
        runCatching {
            manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(net: Network) { networkChanged(); SyncDiagnostics.event("connection.network_available", mapOf("network" to SyncDiagnostics.ref(net.toString()))) }
                override fun onLost(net: Network) {
                    // Re-reads the current active network instead of the lost one, giving "none"
                    // when there is none. No refresh is scheduled here.
                    network = runCatching { describe(manager.getNetworkCapabilities(manager.activeNetwork)) }.getOrDefault("none")
                    SyncDiagnostics.event("connection.network_lost", fields() + mapOf("network" to SyncDiagnostics.ref(net.toString())))
                }
                override fun onCapabilitiesChanged(net: Network, capabilities: NetworkCapabilities) {
                    val next = describe(capabilities)
                    // Comparing summaries ignores capability updates that leave all six flags
                    // unchanged, so they neither log nor trigger a refresh.
                    if (network != next) {
                        network = next
                        networkChanged()
                        SyncDiagnostics.event("connection.network_changed", fields() + mapOf("network" to SyncDiagnostics.ref(net.toString())))
                    }
                }
                override fun onLosing(net: Network, maxMsToLive: Int) {
                    SyncDiagnostics.event("connection.network_losing", mapOf("network" to SyncDiagnostics.ref(net.toString()), "remainingMs" to maxMsToLive))
                }
                override fun onBlockedStatusChanged(net: Network, blocked: Boolean) {
                    SyncDiagnostics.event("connection.network_blocked", mapOf("network" to SyncDiagnostics.ref(net.toString()), "blocked" to blocked))
                }
            })
        }.onFailure { SyncDiagnostics.event("connection.network_monitor_unavailable", error = it) }
        SyncDiagnostics.event("connection.context_ready", fields())
    }

    /**
     * For a validated, unmetered Wi-Fi network on API 28 or later this gives
     * "wifi=true,cellular=false,vpn=false,validated=true,suspended=false,metered=false". Below API
     * 28 suspended is "unknown".
     */
    private fun describe(c: NetworkCapabilities?): String {
        if (c == null) return "none"
        return listOf(
            "wifi=${c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}",
            "cellular=${c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}",
            "vpn=${c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)}",
            "validated=${c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}",
            "suspended=${if (Build.VERSION.SDK_INT >= 28) !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED) else "unknown"}",
            "metered=${!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)}"
        ).joinToString(",")
    }

    /**
     * Before install, application is null, so the three power entries are null.
     */
    fun fields(): Map<String, Any?> {
        val app = application
        val power = app?.getSystemService(PowerManager::class.java)
        return mapOf(
            "foreground" to appVisible,
            "network" to network,
            "powerSave" to power?.isPowerSaveMode,
            "deviceIdle" to power?.isDeviceIdleMode,
            "batteryExempt" to app?.let { power?.isIgnoringBatteryOptimizations(it.packageName) },
            "syncBusy" to DeviceSync.isTransferring,
            "service" to SyncService.running
        )
    }
}
