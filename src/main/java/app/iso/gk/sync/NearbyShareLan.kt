/*
 * Advertises this device as a DNS-SD service on the local network and discovers other devices
 * doing the same, turning their resolved records into a list of Peer entries passed to changed.
 * Listener callbacks are posted to the main looper, so peers, queued and resolving are only
 * changed there. Each watch() session captures a generation token, and stopWatching bumps the
 * counter so late callbacks from an old session do nothing. Found services wait in a queue and are
 * resolved one at a time: resolve starts one, and finish clears the flag and pulls the next.
 */
package app.iso.gk.sync

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.util.ArrayDeque
import java.util.Base64

/**
 * changed receives at most one Peer per id, and failed receives a readable error message.
 */
class NearbyShareLan(
    context: Context,
    private val changed: (List<Peer>) -> Unit,
    val failed: (String) -> Unit,
) {
    /**
     * until is an absolute wall-clock time in milliseconds, and publish drops the peer once that
     * time is reached; host holds the textual IP address.
     */
    data class Peer(
        val id: String,
        val name: String,
        val host: String,
        val port: Int,
        val publicKey: ByteArray,
        val until: Long,
        val bluetooth: String? = null,
    )

    private val manager = context.getSystemService(NsdManager::class.java)
    val main = Handler(Looper.getMainLooper())
    val peers = linkedMapOf<String, Peer>()
    private val queued = ArrayDeque<NsdServiceInfo>()
    private var scanner: NsdManager.DiscoveryListener? = null
    var advertiser: NsdManager.RegistrationListener? = null
    var generation = 0
    private var resolving = false

    fun advertise(id: String, name: String, port: Int, key: ByteArray, until: Long) {
        // Any earlier registration is removed first, so at most one advertisement is active.
        stopAdvertising()
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) = Unit
            override fun onRegistrationFailed(info: NsdServiceInfo, error: Int) {
                main.post {
                    // The identity check ignores a failure reported by a registration that has
                    // since been replaced or stopped.
                    if (advertiser === this) failed("Nearby discovery could not start ($error)")
                }
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(info: NsdServiceInfo, error: Int) = Unit
        }
        advertiser = listener
        try {
            // The TTL attribute carries remaining time, not a timestamp, so clocks need not agree.
            // For example, until 30 s ahead sends "30000", and an until already in the past sends
            // "1".
            val serviceInfo = NsdServiceInfo().apply {
                serviceName = "obvoTo-$id"
                serviceType = TYPE
                setPort(port)
                setAttribute("v", "1")
                setAttribute("id", id)
                setAttribute("name", name.take(60))
                setAttribute("key", Base64.getEncoder().encodeToString(key))
                // Remaining lifetime in milliseconds, capped at one day
                setAttribute("ttl", (until - System.currentTimeMillis()).coerceIn(1L, 86400000L).toString())
            }
            manager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: RuntimeException) {
            advertiser = null
            failed(e.message ?: "Nearby discovery unavailable")
        }
    }

    fun stopAdvertising() {
        advertiser?.let { runCatching { manager.unregisterService(it) } }
        advertiser = null
    }

    fun watch() {
        // Calling watch while a scan is active does nothing; the token ties every callback below
        // to this session.
        if (scanner != null) return
        val token = ++generation
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(type: String) = Unit
            override fun onDiscoveryStopped(type: String) = Unit
            override fun onStartDiscoveryFailed(type: String, error: Int) {
                main.post {
                    if (token == generation) {
                        // Clearing scanner lets a later watch() call try again.
                        scanner = null
                        failed("Nearby search could not start ($error)")
                    }
                }
            }
            override fun onStopDiscoveryFailed(type: String, error: Int) = Unit
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                main.post {
                    if (
                        token == generation &&
                        serviceInfo.serviceType.trimEnd('.') == TYPE.trimEnd('.') &&
                        queued.size < 32
                    ) {
                        queued += serviceInfo
                        resolve(token)
                    }
                }
            }
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                main.post {
                    if (token == generation) {
                        // Peers are keyed by service name, so a lost service removes exactly its
                        // own entry.
                        peers.remove(serviceInfo.serviceName)
                        publish()
                    }
                }
            }
        }
        scanner = listener
        try {
            manager.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: RuntimeException) {
            scanner = null
            failed(e.message ?: "Nearby search unavailable")
        }
    }

    private fun resolve(token: Int) {
        // The resolving flag keeps only one resolution in flight; the rest wait in queued.
        if (resolving || queued.isEmpty() || token != generation) return
        val first = queued.removeFirst()
        resolving = true
        try {
            manager.resolveService(
                first,
                object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo, error: Int) {
                        // A failure still calls finish so the queue keeps moving.
                        main.post { finish(token) }
                    }

                    override fun onServiceResolved(info: NsdServiceInfo) {
                        main.post {
                            if (token == generation) {
                                // Any failed check, such as a missing attribute, a non-numeric TTL
                                // or bad Base64, throws inside runCatching, and the record is
                                // skipped without an error report.
                                runCatching {
                                    val host = checkNotNull(info.host)
                                    val id = String(info.attributes["id"] ?: byteArrayOf())
                                    val spoken = String(info.attributes["name"] ?: byteArrayOf())
                                    val ttl = String(info.attributes["ttl"] ?: byteArrayOf())
                                        .toLong().also { require(it in 1L..86400000L) }
                                    val until = System.currentTimeMillis() + ttl
                                    require(
                                        String(info.attributes["v"] ?: byteArrayOf()) == "1" &&
                                            SyncPairIdentity.validId(id) && spoken.isNotBlank() &&
                                            spoken.length <= 80 && info.port in 1024..65535 &&
                                            SyncTransport.validIp(host, SyncTransport.Mode.WIFI),
                                    )
                                    val public = Base64.getDecoder()
                                        .decode(String(info.attributes["key"] ?: byteArrayOf()))
                                    require(public.size in 80..128)
                                    // No more than 64 services are tracked, but a service already
                                    // present can still refresh its entry.
                                    if (peers.size < 64 || info.serviceName in peers)
                                        peers[info.serviceName] = Peer(
                                            id,
                                            SyncFolderReplyState.safeName(spoken, "Nearby device"),
                                            checkNotNull(host.hostAddress),
                                            info.port,
                                            public,
                                            until,
                                        )
                                    publish()
                                }
                            }
                            // Runs whatever the outcome, including a stale token, in which case
                            // finish does nothing.
                            finish(token)
                        }
                    }
                },
            )
        } catch (_: RuntimeException) {
            finish(token)
        }
    }

    private fun finish(token: Int) {
        // A stale token is ignored because stopWatching has already reset resolving and the queue.
        if (token == generation) {
            resolving = false
            resolve(token)
        }
    }

    fun publish() {
        val now = System.currentTimeMillis()
        // Entries reach their expiry by wall clock; the map is pruned here before reporting.
        peers.entries.removeAll { it.value.until <= now }
        val seen = hashSetOf<String>()
        // Deduplicates by id in insertion order. If services A and B both carry id X, only A's
        // entry is reported, because refreshing a key keeps its place in the linked map.
        changed(peers.values.filter { seen.add(it.id) })
    }

    fun stopWatching() {
        // The generation is bumped before clearing, so callbacks already posted from the old
        // listener are ignored.
        ++generation
        scanner?.let { runCatching { manager.stopServiceDiscovery(it) } }
        scanner = null
        queued.clear()
        peers.clear()
        resolving = false
        changed(emptyList())
    }

    companion object {
        /**
         * The trailing dot is stripped when comparing against the type that discovery reports.
         */
        const val TYPE = "_obvoto-share._tcp."
    }
}
