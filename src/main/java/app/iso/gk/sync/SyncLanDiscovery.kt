/*
 * Runs one network service discovery session that finds peers of a single service type, and keeps
 * at most one advertisement of this device's listener port. Found services wait in a bounded queue
 * and are resolved one at a time. Each resolved Wi-Fi address is stored with its port, its
 * advertised device reference and the time it was received. pairedEndpoints polls that shared map
 * until routes to a target appear, and stop clears the session state, so start must be called
 * again before new results arrive.
 */
package app.iso.gk.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/** Discovers and advertises obvoTo sync devices on the local network over NSD. */
object SyncLanDiscovery {
    private const val TYPE = "_obvoto-sync._tcp."
    /**
     * Non-null means discovery is running; resolve callbacks compare against it to drop results
     * that arrive after a stop or restart.
     */
    @Volatile private var manager: NsdManager? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    private var registration: Registration? = null
    /**
     * Keyed by host, port and reference, so seeing the same service again only refreshes its
     * receive time.
     */
    private val addresses = ConcurrentHashMap<SyncDiscoveryRoute.Advertisement, Long>()
    private val queue = ConcurrentLinkedQueue<NsdServiceInfo>()
    private val resolving = AtomicBoolean(false)

    @Synchronized
    fun start(c: Context) {
        // A second start while running does nothing, so only one discovery listener exists at a
        // time.
        if (manager != null) return
        val m = c.getSystemService(NsdManager::class.java)
        manager = m
        val d = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onStartDiscoveryFailed(type: String, error: Int) = SyncDiagnostics.event("lan.discovery_failed", mapOf("code" to error))
            override fun onStopDiscoveryFailed(type: String, error: Int) {}
            override fun onServiceLost(s: NsdServiceInfo) {}
            override fun onServiceFound(s: NsdServiceInfo) {
                if (s.serviceType != TYPE) return
                // Once 20 services are waiting, further finds are dropped rather than queued.
                if (queue.size < 20) queue.add(s)
                resolveNext()
            }
        }
        discovery = d
        // Failures thrown here are swallowed; asynchronous failures reach onStartDiscoveryFailed
        // instead.
        runCatching { m!!.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, d) }
    }

    /** Advertises [binding] over NSD, replacing any earlier registration; null only withdraws it. */
    @Synchronized fun updateAdvertisement(c: Context, binding: SyncListenerBindings.Binding?) {
        // Avoids re-registering when the same binding is requested again, including null when
        // nothing is advertised.
        if (registration?.binding == binding) return
        withdrawAdvertisement()
        if (binding == null) return
        val nsd = c.getSystemService(NsdManager::class.java)
        val listener = object : NsdManager.RegistrationListener {
            // Identity checks ignore callbacks from a listener whose registration was already
            // replaced or withdrawn.
            override fun onServiceRegistered(service: NsdServiceInfo) = synchronized(SyncLanDiscovery) {
                if (registration?.listener === this) SyncDiagnostics.event("lan.advertised")
            }
            override fun onRegistrationFailed(service: NsdServiceInfo, error: Int) = synchronized(SyncLanDiscovery) {
                if (registration?.listener === this) {
                    registration = null
                    SyncDiagnostics.event("lan.advertise_failed", mapOf("code" to error))
                }
            }
            override fun onServiceUnregistered(service: NsdServiceInfo) = SyncDiagnostics.event("lan.withdrawn")
            override fun onUnregistrationFailed(service: NsdServiceInfo, error: Int) = SyncDiagnostics.event("lan.withdraw_failed", mapOf("code" to error))
        }
        val info = NsdServiceInfo().apply {
            // A random eight-character suffix gives each registration its own service name.
            serviceName = "obvoTo-${UUID.randomUUID().toString().take(8)}"
            serviceType = TYPE
            port = binding.port
            setAttribute("deviceRef", SyncDiagnostics.ref(SyncPush.deviceId(c)))
        }
        // Stored before registering so that callbacks fired during registerService can match this
        // listener.
        registration = Registration(nsd!!, binding, listener)
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (failure: RuntimeException) {
            registration = null
            SyncDiagnostics.event("lan.advertise_failed", error = failure)
        }
    }

    private fun withdrawAdvertisement() {
        val current = registration ?: return
        // Cleared before unregistering, so late callbacks from the old listener fail the identity
        // checks.
        registration = null
        runCatching { current.manager.unregisterService(current.listener) }
            .onSuccess { SyncDiagnostics.event("lan.withdraw_requested") }
            .onFailure { SyncDiagnostics.event("lan.withdraw_failed", error = it) }
    }

    private fun resolveNext() {
        val m = manager ?: return
        // The flag allows only one resolve in flight; concurrent callers return and the finishing
        // resolve picks up the queue.
        if (!resolving.compareAndSet(false, true)) return
        val next = queue.poll()
        // An empty queue releases the flag so the next onServiceFound can start resolving again.
        if (next == null) { resolving.set(false); return }
        try {
            m.resolveService(next, object : NsdManager.ResolveListener {
                override fun onResolveFailed(s: NsdServiceInfo, error: Int) = resolveNextFinished()
                override fun onServiceResolved(s: NsdServiceInfo) {
                    if (manager === m && SyncNetworkEndpoint.validPort(s.port)) {
                        val references = s.attributes.filterKeys { it.equals("deviceRef", ignoreCase = true) }
                        // The reference is case-insensitive on its key: none gives an empty
                        // string, a single key with no value or several keys give "invalid".
                        val advertised = when (references.size) {
                            0 -> ""
                            1 -> references.values.single()?.toString(Charsets.UTF_8) ?: "invalid"
                            else -> "invalid"
                        }
                        // From API 34 every resolved address is used; earlier versions expose only
                        // one host.
                        val hosts = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) s.hostAddresses else listOfNotNull(s.host)
                        val receivedAt = SystemClock.elapsedRealtime()
                        for (host in hosts) if (SyncTransport.validIp(host, SyncTransport.Mode.WIFI)) {
                            // Addresses with no text form are skipped via continue.
                            addresses[SyncDiscoveryRoute.Advertisement(host.hostAddress ?: continue, s.port, advertised)] = receivedAt
                        }
                    }
                    resolveNextFinished()
                }
            })
        } catch (_: Throwable) { resolveNextFinished() }
    }

    /**
     * Waits up to [waitMillis] for advertisements seen in the last ten minutes that route to the
     * target, and returns at most ten endpoints that are not in [excluded].
     */
    @Throws(InterruptedException::class)
    fun pairedEndpoints(
        waitMillis: Long,
        targetRef: String,
        targetPort: Int,
        ownHost: String?,
        excluded: Set<SyncConnectionRoute.Endpoint> = emptySet(),
        beforeWait: () -> Unit = DeviceSync::guard,
    ): List<SyncConnectionRoute.Endpoint> {
        // Elapsed realtime keeps the deadline correct across wall-clock changes.
        val deadlineElapsedMs = SystemClock.elapsedRealtime() + waitMillis
        while (true) {
            val now = SystemClock.elapsedRealtime()
            val active = LinkedHashMap<SyncDiscoveryRoute.Advertisement, Long>()
            for ((advertisement, seenAtMs) in addresses) {
                // Ten minutes is 600,000 ms, so an entry received at 1,000,000 stays active while
                // now is below 1,600,000.
                if (now - seenAtMs < 10 * 60 * 1000L) active[advertisement] = seenAtMs
            }
            val candidates = SyncDiscoveryRoute.candidates(
                active.keys, targetRef, targetPort, ownHost, DeviceSync.PORT,
            ).filter { it !in excluded }
            // Also returns at once when discovery is stopped, since no new advertisements can
            // arrive; waitMillis of 0 scans exactly once.
            if (candidates.isNotEmpty() || manager == null || now >= deadlineElapsedMs) {
                return candidates.take(10)
            }
            beforeWait()
            // Sleeps at most 100 ms but never past the deadline: with 40 ms left it sleeps 40.
            Thread.sleep(minOf(100L, deadlineElapsedMs - now))
        }
    }

    @Synchronized
    fun stop() {
        withdrawAdvertisement()
        // The advertisement is withdrawn even when discovery was never started.
        val m = manager ?: return
        manager = null
        discovery?.let { runCatching { m.stopServiceDiscovery(it) } }
        discovery = null
        queue.clear()
        addresses.clear()
        // Reset last so a later start can resolve again, even if a resolve was still pending.
        resolving.set(false)
    }

    /**
     * Clearing the flag first lets the recursive call claim it for the next queued service.
     */
    private fun resolveNextFinished() { resolving.set(false); resolveNext() }

    /**
     * Keeps the manager that registered the listener, so unregistering goes through that same
     * instance.
     */
    private data class Registration(val manager: NsdManager, val binding: SyncListenerBindings.Binding, val listener: NsdManager.RegistrationListener)
}
