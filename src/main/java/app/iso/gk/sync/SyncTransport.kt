/*
 * Picks a connection mode for each paired peer, opens authenticated sessions to it, and binds
 * listeners that accept incoming connections on every usable local transport. On the outgoing
 * path, openPeer resolves the preferred mode, tries the recorded endpoint, runs LAN discovery for
 * Wi-Fi, and may fall back to the relayed internet path; every socket then goes through handshake,
 * which swaps hello and welcome messages over SyncWire and stores what the peer advertised through
 * learn. On the incoming path, listenAll builds LocalListeners, which recomputes its bindings at
 * most every few seconds and feeds sockets from one thread per binding into a single bounded
 * queue. Bluetooth RFCOMM and L2CAP channels are wrapped as BluetoothStream so callers handle
 * plain Sockets, and one shared deadline executor closes sockets whose connect or I/O runs past
 * its timeout.
 */
package app.iso.gk.sync

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import app.iso.gk.BuildConfig
import org.json.JSONObject
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** Peer connectivity over Bluetooth, private Wi-Fi/Tailscale, or the Internet. */
object SyncTransport {
    /**
     * The label comes from SyncConnectionChoices.statusLabel, looked up by the constant's name.
     */
    enum class Mode {
        INTERNET, TAILSCALE, WIFI, BLUETOOTH;
        val label: String get() = SyncConnectionChoices.statusLabel(name)
    }

    /**
     * Built from SyncConnectionChoices.items in their order; Mode.valueOf throws while the object
     * initializes if an item id matches no enum constant.
     */
    val availableModes: List<Mode> =
        SyncConnectionChoices.items.map { Mode.valueOf(it.id) }
    /**
     * Maps a name to a mode only if that mode is offered; blank, unknown or unoffered names all
     * become WIFI, so "" yields WIFI.
     */
    internal fun available(value: String): Mode = availableModes.firstOrNull { it.name == value } ?: Mode.WIFI
    /**
     * Returns this device's default mode, reading defaultTransport first and falling back to the
     * older transport key when it is blank.
     */
    fun mode(c: Context): Mode {
        val cfg = DeviceSync.config(c)
        val saved = cfg.optString("defaultTransport").ifBlank { cfg.optString("transport") }
        val manager = c.getSystemService(ConnectivityManager::class.java)
        // True only when there is an active network and its capabilities report internet; a null
        // at either step gives false.
        val generallyOnline = manager.activeNetwork
            ?.let(manager::getNetworkCapabilities)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        // A null from displayedDefault turns into "" here, which available then maps to WIFI.
        return available(
            SyncConnectionRoute.displayedDefault(
                saved,
                wifiAvailable = wifiConnected(c),
                internetAvailable = generallyOnline,
            ).orEmpty(),
        )
    }
    /**
     * Unlike available, this throws IllegalArgumentException on an unknown name, and a missing
     * transport key is read as TAILSCALE.
     */
    fun mode(peer: JSONObject): Mode = Mode.valueOf(peer.optString("transport", "TAILSCALE"))
    /**
     * Passes the folder override, the peer's localCloud flag, the peer's cloud default, this
     * device's automatic default and the peer's saved route to SyncConnectionRoute.preferred, and
     * turns the returned name into a Mode.
     */
    fun preferred(c: Context, peer: JSONObject): Mode {
        // Relaying is allowed when localCloud is missing or true; getBoolean throws if the key
        // holds a value that is not a boolean.
        val relayAllowed = !peer.has("localCloud") || peer.getBoolean("localCloud")
        // Device config is read only when relaying is allowed and no folder override is set, so in
        // every other case localDefault is null.
        val cfg = if (relayAllowed && peer.optString("_folderTransport").isBlank()) DeviceSync.config(c) else null
        val local = cfg?.let {
            val saved = it.optString("defaultTransport").ifBlank { it.optString("transport") }
            SyncConnectionRoute.automaticDefault(saved)
        }
        // Mode.valueOf throws if the chosen name is not an enum constant; the saved peer route
        // falls back to WIFI here, while mode(peer) falls back to TAILSCALE.
        return Mode.valueOf(SyncConnectionRoute.preferred(
            folderOverride = peer.optString("_folderTransport"),
            localCloud = peer.takeIf { it.has("localCloud") }?.getBoolean("localCloud"),
            cloudDefault = peer.takeIf { it.has("cloudDefaultTransport") }?.optString("cloudDefaultTransport"),
            localDefault = local,
            savedPeerRoute = peer.optString("transport", "WIFI"),
        ))
    }

    /**
     * Works out a folder's route from the folder's received flag and its connection, the peer's
     * cloud default (blank becomes null), this device's automatic default and the peer's saved
     * transport, which falls back to WIFI.
     */
    internal fun folderRoute(c: Context, peer: JSONObject, folder: SyncFolders.Folder) =
        SyncConnectionRoute.forFolder(
            folder.received,
            folder.connection,
            peer.optString("cloudDefaultTransport").ifBlank { null },
            SyncConnectionRoute.automaticDefault(DeviceSync.config(c).let {
                it.optString("defaultTransport").ifBlank { it.optString("transport") }
            }),
            peer.optString("transport", "WIFI"),
        )

    /**
     * Writes this device's automatic default into an outgoing control message;
     * receiveControlSettings reads it on the other side. A missing defaultTransport falls back to
     * transport and then to WIFI, but a present blank value is passed through as blank.
     */
    internal fun controlSettings(cfg: JSONObject, message: JSONObject) {
        message.put(
            "cloudDefaultTransport",
            SyncConnectionRoute.automaticDefault(
                cfg.optString("defaultTransport", cfg.optString("transport", "WIFI")),
            ),
        )
    }

    /**
     * Stores a peer's advertised cloud default in that peer's record and announces the change.
     */
    internal fun receiveControlSettings(peerId: String, message: JSONObject) {
        val value = message.optString("cloudDefaultTransport")
        // Values that name no offered mode are dropped, and so is a missing key, which optString
        // reads as "".
        if (availableModes.none { it.name == value }) return
        // Set inside the update block and read once updatePeer has returned.
        var changed = false
        DeviceSync.store.updatePeer(peerId) {
            val peer = it.getJSONObject("peer")
            if (peer.optString("cloudDefaultTransport") != value) {
                peer.put("cloudDefaultTransport", value)
                changed = true
            }
        }
        // The event and the change notice fire only when the stored value really differed, so a
        // repeated message does nothing visible.
        if (changed) {
            SyncDiagnostics.event("cloud.connection_updated", mapOf("transport" to value, "peer" to SyncDiagnostics.ref(peerId)))
            SyncPairing.notifyChanged()
        }
    }

    /**
     * Lists the port plus one entry per offered mode that has a local address right now; modes
     * with no address are left out, and INTERNET and BLUETOOTH add the fixed words "peer" and
     * "bluetooth" instead of a real address.
     */
    fun endpoints(c: Context): JSONObject {
        val out = JSONObject().put("port", DeviceSync.PORT)
        availableModes.forEach { mode -> address(c, mode)?.let { out.put(mode.name, it) } }
        return out
    }
    /**
     * Merges the endpoints and profile flags a peer advertised into its stored metadata, guarded
     * by the key the session was authenticated with.
     */
    internal fun learn(
        peerId: String,
        authenticatedKey: String,
        values: JSONObject?,
        bluetooth: String? = null,
        platform: String? = null,
        secureFolder: Boolean? = null,
        workProfile: Boolean? = null,
        devApp: Boolean? = null,
    ) {
        // Returns without touching the store when there is nothing to record.
        if (
            values == null && bluetooth == null && platform == null &&
            secureFolder == null && workProfile == null && devApp == null
        ) return
        var profileChanged = false
        DeviceSync.store.updatePeerMetadata(peerId) { cfg ->
            SyncTransferHello.requireCurrentKey(authenticatedKey, cfg.getString("key"))
            val endpoints = cfg.optJSONObject("endpoints") ?: JSONObject()
            // Fields are looked up in values by name; when values is null every lookup gives null.
            val advertised = SyncNetworkEndpoint.advertisement({ name -> values?.opt(name) })
            // Advertised hosts overwrite entries with the same name and leave the other recorded
            // endpoints as they were.
            advertised.hosts.forEach { (name, host) -> endpoints.put(name, host) }
            // Only a string that checkBluetoothAddress accepts as a hardware address is stored, so
            // the "bluetooth" word from endpoints() is never recorded.
            if (bluetooth != null && BluetoothAdapter.checkBluetoothAddress(bluetooth)) {
                endpoints.put("BLUETOOTH", bluetooth)
            }
            cfg.put("endpoints", endpoints)
            // The stored port changes only when the advertisement carries one.
            advertised.port?.let { cfg.put("port", it) }
            // Only flag or platform changes set profileChanged; endpoint and port updates are
            // stored without a notification.
            if (devApp != null && cfg.optBoolean("devApp") != devApp) {
                cfg.put("devApp", devApp)
                profileChanged = true
            }
            if (workProfile != null && cfg.optBoolean("workProfile") != workProfile) {
                cfg.put("workProfile", workProfile)
                profileChanged = true
            }
            if (secureFolder != null && cfg.optBoolean("secureFolder") != secureFolder) {
                cfg.put("secureFolder", secureFolder)
                profileChanged = true
            }
            if (platform != null) {
                // The platform is compared and stored in its normalized form, so a value that
                // normalizes the same is not counted as a change.
                val normalized = SyncPlatform.normalized(platform)
                if (cfg.optString("platform") != normalized) {
                    cfg.put("platform", normalized)
                    profileChanged = true
                }
            }
        }
        // Listeners are notified only after the metadata update has returned.
        if (profileChanged) SyncPairing.notifyChanged()
    }

    /**
     * Records a Bluetooth address as the peer's BLUETOOTH endpoint, but only if the address
     * belongs to a device already bonded in system settings; otherwise it throws
     * IllegalArgumentException.
     */
    @SuppressLint("MissingPermission")
    fun bindBluetooth(context: Context, peerId: String, address: String) {
        if (bonded(context).none { it.second == address }) {
            throw IllegalArgumentException("Pair the devices in Android Bluetooth settings first")
        }
        DeviceSync.configurePeer(context, peerId) { cfg ->
            val peer = cfg.getJSONObject("peer")
            val endpoints = peer.optJSONObject("endpoints") ?: JSONObject()
            peer.put("endpoints", endpoints.put("BLUETOOTH", address))
        }
    }

    /** Updates the selected connection of one folder pair of this paired device. */
    @SuppressLint("MissingPermission")
    fun select(c: Context, id: String, mode: Mode, bluetoothHost: String? = null, folderId: String) {
        // Everything inside this block happens in a single configurePeer call, so a throw leaves
        // the folder list and endpoints as they were.
        DeviceSync.configurePeer(c, id) { cfg ->
            val selected = SyncFolders.list(cfg).firstOrNull { it.id == folderId }
                ?: throw IllegalStateException("This folder pair was removed")
            // Edits to a folder's connection must pass the folder edit policy, given the folder's
            // received flag and any pending cloud change.
            SyncFolderEditPolicy.requireCloudEdit(selected.received, SyncFolderCloud.pending(cfg, folderId))
            val peer = cfg.getJSONObject("peer")
            // A supplied host is checked through validate as a BLUETOOTH candidate with invitation
            // false, so only a real hardware address passes and the word "bluetooth" is rejected.
            if (bluetoothHost != null) {
                val candidate = JSONObject()
                    .put("transport", "BLUETOOTH")
                    .put("host", bluetoothHost)
                validate(candidate)
                val endpoints = peer.optJSONObject("endpoints") ?: JSONObject()
                peer.put("endpoints", endpoints.put("BLUETOOTH", bluetoothHost))
            }
            // The folder list is read again and only the chosen folder's connection changes; a
            // folder that vanished after the lookup above is simply not matched.
            val folders = SyncFolders.list(cfg).map {
                if (it.id == folderId) it.copy(connection = mode.name) else it
            }
            SyncFolders.write(cfg, folders)
        }
        // The event and the notification run only after configurePeer returns without throwing.
        SyncDiagnostics.event("transport.selected", mapOf("transport" to mode.name, "peer" to SyncDiagnostics.ref(id)))
        SyncPairing.notifyChanged()
    }

    /**
     * The peer is copied through toString, so setting _persistentControl does not change the
     * caller's object, and control connections get a shorter 5-second handshake limit.
     */
    internal fun openControl(c: Context, peer: JSONObject, persistent: Boolean = false) =
        openPeer(c, JSONObject(peer.toString()).put("_persistentControl", persistent), handshakeTimeoutMillis = 5_000)

    /**
     * Opens a handshaken session to a peer: the preferred mode decides between Bluetooth (classic,
     * then LE), the internet path, and an endpoint search with an optional internet fallback for
     * Wi-Fi.
     */
    internal fun openPeer(
        c: Context,
        peer: JSONObject,
        share: String = "",
        keepAlive: Boolean = false,
        handshakeTimeoutMillis: Int = 30_000,
        allowInternetFallback: Boolean = true,
    ): Session {
        // The stored peer must still be active before any network work starts.
        val stored = DeviceSync.store.readPeer(peer.getString("id"))
        SyncUnpair.requireActive(stored, peer.getString("id"))
        val mode = preferred(c, peer)
        // 47839 is used when the peer record has no port.
        val port = peer.optInt("port", 47839)
        val endpoints = peer.optJSONObject("endpoints")
        val recordedHost = endpoints?.optString(mode.name)?.takeIf { it.isNotBlank() }
            ?: peer.optString("host").takeIf {
                it.isNotBlank() && peer.optString("transport", "TAILSCALE") == mode.name
            }
        val cachedRoute = recordedHost?.let { SyncConnectionRoute.Endpoint(it, port) }
        // Connects to one route, runs the handshake, and records the route that worked; on failure
        // it closes what it opened and rethrows.
        fun openEndpoint(route: SyncConnectionRoute.Endpoint): Session {
            // A copy carries the route's host and the mode into connect without changing peer.
            val attempt = JSONObject(peer.toString()).put("host", route.host).put("transport", mode.name)
            // The TCP or RFCOMM connect itself has 5 seconds; the port is first passed through
            // SyncProfilePorts.remote.
            val socket = connect(c, attempt, SyncProfilePorts.remote(route.port), 5_000)
            // Kept outside the try so that a failure in learn after a good handshake still closes
            // the session's wire.
            var session: Session? = null
            try {
                val opened = handshake(c, peer, socket, share, keepAlive, handshakeTimeoutMillis)
                session = opened
                // Bluetooth routes are recorded through the bluetooth argument of learn, not as a
                // host and port advertisement.
                val advertisement = if (mode == Mode.BLUETOOTH) {
                    null
                } else {
                    JSONObject()
                        .put(mode.name, route.host)
                        .put("port", route.port)
                }
                learn(
                    peer.getString("id"),
                    peer.getString("key"),
                    advertisement,
                    bluetooth = route.host.takeIf { mode == Mode.BLUETOOTH },
                )
                return opened
            } catch (t: Throwable) {
                // Cleanup runs inside runCatching so a failure while closing cannot hide the
                // original error, which is rethrown.
                runCatching { session?.close() }
                runCatching { socket.close() }
                throw t
            }
        }
        // Bluetooth first tries classic RFCOMM to a recorded hardware address, skipped when the
        // peer's platform is one of the listed Apple names, and then falls back to an LE L2CAP
        // connection found by device id.
        if (mode == Mode.BLUETOOTH) {
            val knownBluetoothAddress = recordedHost?.takeIf {
                BluetoothAdapter.checkBluetoothAddress(it)
            }
            val lastKnownReady = knownBluetoothAddress
                ?.takeIf { peer.optString("platform").lowercase() !in setOf("ios", "mac", "macos", "apple") }
                ?.let { host ->
                    try {
                        openEndpoint(SyncConnectionRoute.Endpoint(host, port))
                    } catch (error: Exception) {
                        // Cancellation and compatibility errors abort the whole open; any other
                        // failure of the classic attempt gives null and moves on to LE.
                        if (error is CancellationException ||
                            error is SyncTransferCompatibilityException
                        ) throw error
                        null
                    }
                }
            if (lastKnownReady != null) return lastKnownReady
            // getString throws JSONException if the peer has no deviceId.
            val socket = connectLe(c, peer.getString("deviceId"), port, pairing = false)
            return try {
                // Only the socket is closed here if the handshake fails, because handshake closes
                // its own wire.
                handshake(c, peer, socket, share, keepAlive, handshakeTimeoutMillis)
            } catch (t: Throwable) {
                socket.close()
                throw t
            }
        }
        if (mode == Mode.INTERNET) {
            return openInternet(c, peer, share, keepAlive, handshakeTimeoutMillis)
        }
        // With no local Wi-Fi address, the internet path is used if fallback is allowed and this
        // device is signed in; otherwise the user is asked to connect both devices.
        if (mode == Mode.WIFI && address(c, mode) == null) {
            if (allowInternetFallback && SyncPush.authorized(c)) {
                return openInternet(c, peer, share, keepAlive, handshakeTimeoutMillis)
            }
            throw IllegalStateException("Open Sync on the other device and connect both devices using ${mode.label}; then Refresh")
        }

        // Holds the most recent route failure so that it can be rethrown if no route works.
        var last: Exception? = null
        // An insertion-ordered set, so a route that already failed is not tried again in the
        // discovery pass.
        val attempts = linkedSetOf<SyncConnectionRoute.Endpoint>()
        // Wi-Fi makes two passes, first the recorded route and then LAN discovery; other modes
        // make only the first pass, so a peer with no recorded host ends with the generic message.
        val passes = if (mode == Mode.WIFI) listOf(false, true) else listOf(false)
        for (discovering in passes) {
            val routes = if (discovering) {
                // Routes tried so far are copied out and excluded so that discovery only returns
                // new ones.
                val snapshot = attempts.toSet()
                SyncLanDiscovery.start(c)
                SyncLanDiscovery.pairedEndpoints(
                    4_000,
                    targetRef = peer.optString("deviceId").takeIf { it.isNotBlank() }?.let(SyncDiagnostics::ref).orEmpty(),
                    targetPort = port,
                    ownHost = address(c, Mode.WIFI),
                    excluded = snapshot,
                )
            } else {
                listOfNotNull(cachedRoute)
            }
            for (route in routes) {
                if (!attempts.add(route)) continue
                // DeviceSync.guard runs before each discovered route is tried.
                if (discovering) DeviceSync.guard()
                try {
                    return openEndpoint(route)
                } catch (error: Exception) {
                    if (error is CancellationException ||
                        error is SyncTransferCompatibilityException
                    ) throw error
                    // Any other exception is kept and the next route is tried.
                    last = error
                }
            }
        }
        // Only Wi-Fi falls back to the internet path, and only when fallback is allowed and this
        // device is signed in.
        if (mode != Mode.WIFI || !allowInternetFallback || !SyncPush.authorized(c)) {
            throw last ?: IllegalStateException("Open Sync on the other device and connect both devices using ${mode.label}; then Refresh")
        }
        return openInternet(c, peer, share, keepAlive, handshakeTimeoutMillis)
    }

    /**
     * Opens a relayed socket through SyncP2P for the stored peer and runs the handshake on it; the
     * device must be signed in and the caller's key must match the stored key.
     */
    private fun openInternet(c: Context, peer: JSONObject, share: String, keepAlive: Boolean, handshakeTimeoutMillis: Int): Session {
        if (!SyncPush.authorized(c)) {
            throw IllegalStateException("Sign in to your obvoTo account to use Internet Sync.")
        }
        val stored = DeviceSync.store.readPeer(peer.getString("id"))
        SyncTransferHello.requireCurrentKey(peer.getString("key"), stored.getJSONObject("peer").getString("key"))
        // The socket is opened from the stored record, not from the caller's copy of peer.
        val socket = SyncP2P.open(c, stored)
        return try {
            handshake(c, peer, socket, share, keepAlive, handshakeTimeoutMillis)
        } catch (t: Throwable) {
            socket.close()
            throw t
        }
    }

    /**
     * Finds the peer over LE by its device reference and opens an L2CAP channel to the advertised
     * PSM; createL2capChannel needs API 29, which the first check enforces.
     */
    @SuppressLint("MissingPermission")
    internal fun connectLe(c: Context, deviceId: String, port: Int, pairing: Boolean): Socket {
        if (Build.VERSION.SDK_INT < 29) {
            throw IllegalStateException("Bluetooth LE Sync requires Android 10 or newer")
        }
        require(deviceId.isNotBlank())
        val target = SyncBluetoothLePeer.discover(adapter(c), SyncDiagnostics.ref(deviceId), port)
        val channel = target.device.createL2capChannel(target.endpoint.psm)
        // Closing the channel after 30 seconds breaks a connect that hangs; the task is cancelled
        // in finally whether the connect works or fails.
        val timeout = deadlines.schedule(Runnable { runCatching { channel.close() } }, 30, TimeUnit.SECONDS)
        try {
            channel.connect()
            // A multiplexed endpoint expects one leading byte, 2 for pairing and 1 otherwise,
            // before any other data.
            if (target.endpoint.multiplexed) channel.outputStream.write(if (pairing) 2 else 1)
            return BluetoothStream(channel)
        } catch (t: Exception) {
            channel.close()
            throw t
        } finally {
            timeout.cancel(false)
        }
    }

    /**
     * Authenticates a raw socket with the paired key, sends this device's hello and profile, and
     * accepts the peer's welcome; on success the caller owns the returned Session, and on failure
     * the wire is closed and the error is rethrown.
     */
    private fun handshake(c: Context, peer: JSONObject, socket: Socket, share: String, keepAlive: Boolean, handshakeTimeoutMillis: Int): Session {
        // Names the step reached so that failure events say where the handshake stopped.
        var stage = "challenge"
        val started = SystemClock.elapsedRealtime()
        // A failure while the wire is built is logged under stage "challenge"; no wire exists yet,
        // so each caller closes the socket itself.
        val wire = try {
            SyncWire(socket, SyncStore.decode(peer.getString("key")), false, handshakeTimeoutMillis)
        } catch (t: Throwable) {
            SyncDiagnostics.event(
                "peer.handshake_failed",
                mapOf(
                    "stage" to stage,
                    "peer" to SyncDiagnostics.ref(peer.getString("id")),
                    "elapsedMs" to SystemClock.elapsedRealtime() - started,
                ),
                t,
            )
            throw t
        }
        wire.bindPeer(peer.getString("id"))
        stage = "welcome"
        try {
            val peerId = peer.getString("id")
            val storedPeer = DeviceSync.store.readPeer(peerId)
            // Looks up the epoch for the folder whose remoteId equals share; no epochs, no
            // matching folder, or a missing entry all give "".
            val folderEpoch = storedPeer.optJSONObject("folderCloudEpochs")
                ?.let { epochs ->
                    SyncFolders.list(storedPeer).firstOrNull { it.remoteId == share }
                        ?.let { epochs.optString(it.id) }
                }
                .orEmpty()
            val hello = SyncTransferHello(
                peer.getString("id"),
                share,
                SyncPush.deviceId(c),
                peer.optString("_localRoot"),
                folderEpoch,
                fileTrace = true,
                keepAlive = keepAlive,
                persistentControl = peer.optBoolean("_persistentControl"),
            )
            val pairedKey = peer.getString("key")
            // The key is checked against the store again right before sending, since the stored
            // peer may have changed since openPeer read it.
            SyncTransferHello.requireCurrentKey(
                pairedKey,
                storedPeer.getJSONObject("peer").getString("key"),
            )
            // hello.fields() comes last in the map sum, so its keys win over any device field with
            // the same name.
            wire.send(JSONObject(mapOf<String, Any?>(
                "diagnosticId" to wire.traceId,
                "folderCloudVersion" to 1,
                "platform" to "android",
                "devApp" to BuildConfig.DEBUG,
                "secureFolder" to SyncProfileIdentity.secureFolder(),
                "workProfile" to SyncProfileIdentity.workProfile(c),
                "syncCategoryVersion" to 2,
                "syncCategories" to SyncCategories.flags(storedPeer),
                "endpoints" to endpoints(c),
            ) + hello.fields()).toString().toByteArray())
            // Reads exactly one message and parses it as the welcome.
            val welcome = JSONObject(
                wire.receive().decodeToString(),
            )
            with(welcome) {
                // Throws when the peer did not accept, passing along its rejection reason.
                SyncTransferWelcome.requireAccepted(optBoolean("ok"), optString("welcomeRejection"))
            }
            SyncFolderCloud.learn(peerId, pairedKey, welcome.optInt("folderCloudVersion"), welcome.optString("deviceId"))
            // Optional flags are passed only when the welcome carries them, so keys that are
            // missing never overwrite stored values.
            learn(
                peerId,
                pairedKey,
                welcome.optJSONObject("endpoints"),
                bluetooth = remoteBluetooth(socket),
                platform = welcome.optString("platform").takeIf { welcome.has("platform") },
                secureFolder = if (welcome.has("secureFolder")) welcome.optBoolean("secureFolder") else null,
                workProfile = if (welcome.has("workProfile")) welcome.optBoolean("workProfile") else null,
                devApp = if (welcome.has("devApp")) welcome.optBoolean("devApp") else null,
            )
            // Keep-alive starts only when this side asked for it and the welcome agrees.
            if (keepAlive && welcome.optBoolean("keepAlive")) wire.enableKeepAlive()
            SyncDiagnostics.event(
                "connection.handshake_ready",
                mapOf<String, Any?>(
                    "trace" to wire.traceId,
                    "peer" to SyncDiagnostics.ref(peer.getString("id")),
                    "persistentControl" to peer.optBoolean("_persistentControl"),
                    "keepAlive" to keepAlive,
                    "elapsedMs" to SystemClock.elapsedRealtime() - started,
                ) + SyncConnectionDebug.fields(),
            )
            return Session(socket, wire, welcome)
        } catch (t: Throwable) {
            SyncDiagnostics.event(
                "peer.handshake_failed",
                mapOf(
                    "stage" to stage,
                    "peer" to SyncDiagnostics.ref(peer.getString("id")),
                    "elapsedMs" to SystemClock.elapsedRealtime() - started,
                ),
                t,
            )
            // Closing the wire here means callers close only the socket themselves.
            wire.close()
            throw t
        }
    }

    /**
     * Pairs the socket and wire with the welcome; close goes through the wire only.
     */
    class Session(val socket: Socket, val wire: SyncWire, val welcome: JSONObject) : Closeable {
        override fun close() = wire.close()
    }

    /**
     * accept may throw SocketTimeoutException about once a second, so accept loops can check
     * isClosed between calls.
     */
    interface Listener : Closeable {
        @Throws(IOException::class)
        fun accept(): Socket
        val isClosed: Boolean
    }

    /**
     * Counts Wi-Fi transport only when the network is not also a VPN.
     */
    private fun isPhysicalWifi(capabilities: NetworkCapabilities) =
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

    /** Finds Wi-Fi even while the active default route is cellular or VPN. */
    private fun wifi(manager: ConnectivityManager): Network? = manager.allNetworks.firstOrNull { network ->
        manager.getNetworkCapabilities(network)?.let(::isPhysicalWifi) == true
    }

    /**
     * True if the system lists a physical Wi-Fi network or a Wi-Fi interface has a usable address.
     */
    internal fun wifiConnected(c: Context): Boolean {
        val manager = c.getSystemService(ConnectivityManager::class.java)
        return wifi(manager) != null || address(c, Mode.WIFI) != null
    }

    /**
     * Gives the local address for a mode, or a fixed word for INTERNET and BLUETOOTH; any
     * exception, such as a missing Bluetooth adapter, turns into null. The default argument reads
     * the device's own mode.
     */
    fun address(c: Context, mode: Mode = this.mode(c)): String? = runCatching {
        when {
            mode !in availableModes -> null
            mode == Mode.INTERNET -> if (
                SyncPush.authorized(c) &&
                c.getSystemService(ConnectivityManager::class.java).activeNetwork != null
            ) "peer" else null
            mode == Mode.BLUETOOTH -> if (adapter(c).isEnabled) "bluetooth" else null
            else -> addressOfNetwork(c, mode)
        }
    }.getOrNull()

    /**
     * For WIFI it scans physical Wi-Fi networks; for any other mode that reaches here it scans VPN
     * networks, returning the first link address that validIp accepts for that mode.
     */
    private fun addressOfNetwork(c: Context, mode: Mode): String? {
        val manager = c.getSystemService(ConnectivityManager::class.java)
        val networkAddress = manager.allNetworks.asSequence()
            .filter { network ->
                val capabilities = manager.getNetworkCapabilities(network)
                capabilities != null && if (mode == Mode.WIFI) {
                    isPhysicalWifi(capabilities)
                } else {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                }
            }
            .flatMap { network -> manager.getLinkProperties(network)?.linkAddresses.orEmpty().asSequence() }
            .map { it.address }
            .firstOrNull { validIp(it, mode) }
            ?.hostAddress
        // Only WIFI falls back to scanning interfaces; a VPN mode with no match returns null.
        if (networkAddress != null || mode != Mode.WIFI) return networkAddress
        /* No ConnectivityManager link has a valid Wi-Fi address; fall back
           to the addresses of the wlan, ap and swlan interfaces that are up.
        */
        return wifiInterfaceAddress(mode)
    }

    /**
     * Takes the first acceptable address on an interface that is up, not loopback, and named with
     * a wlan, ap or swlan prefix.
     */
    private fun wifiInterfaceAddress(mode: Mode): String? = Collections.list(
        NetworkInterface.getNetworkInterfaces(),
    ).asSequence()
        .filter { network ->
            network.isUp && !network.isLoopback && (
                network.name.startsWith("wlan") ||
                    network.name.startsWith("ap") ||
                    network.name.startsWith("swlan")
            )
        }
        .flatMap { network -> Collections.list(network.inetAddresses).asSequence() }
        .firstOrNull { validIp(it, mode) }
        ?.hostAddress

    /**
     * The raw address bytes and the mode name are handed to SyncNetworkEndpoint.allows.
     */
    internal fun validIp(address: InetAddress, mode: Mode): Boolean =
        SyncNetworkEndpoint.allows(address.address, mode.name)

    /**
     * Only a literal that SyncNetworkEndpoint.ipv4 accepts for the mode is turned into an address;
     * getByAddress does no DNS lookup, and other input throws IllegalArgumentException.
     */
    internal fun resolve(host: String, mode: Mode): InetAddress {
        val address = SyncNetworkEndpoint.ipv4(host, mode.name)
            ?: throw IllegalArgumentException("Use an IPv4 address on the selected private network")
        return InetAddress.getByAddress(address)
    }

    /**
     * Checks that a peer's host fits its mode and throws if not: an advertised host for INTERNET,
     * a hardware address for BLUETOOTH, and an accepted IPv4 literal for the rest.
     */
    fun validate(peer: JSONObject, invitation: Boolean = false) {
        val host = peer.getString("host")
        val mode = mode(peer)
        if (mode == Mode.INTERNET) {
            require(SyncNetworkEndpoint.advertisedHost(host, mode.name)) { "Invalid internet endpoint" }
        } else if (mode == Mode.BLUETOOTH) {
            // The fixed word "bluetooth" is allowed only in invitations, where no real address is
            // known yet.
            require((invitation && host == "bluetooth") || BluetoothAdapter.checkBluetoothAddress(host)) {
                "Choose the sender from paired Bluetooth devices"
            }
        } else {
            resolve(host, mode)
        }
    }

    /**
     * Throws IllegalStateException when the system has no Bluetooth manager or adapter.
     */
    internal fun adapter(c: Context): BluetoothAdapter =
        c.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw IllegalStateException("Bluetooth is unavailable on this device")

    /**
     * Pairs each bonded device's name, or a generic name when it is null, with its address, sorted
     * by name without regard to case.
     */
    @SuppressLint("MissingPermission")
    fun bonded(c: Context): List<Pair<String, String>> = adapter(c).bondedDevices
        .map { (it.name ?: "Bluetooth device") to it.address }
        .sortedBy { it.first.lowercase() }
    /**
     * nameUUIDFromBytes builds a name-based UUID, so both sides derive the same RFCOMM service
     * UUID for the same port.
     */
    private fun uuid(port: Int) =
        UUID.nameUUIDFromBytes("app.obvoto.sync.v1.$port".toByteArray())

    /**
     * Gathers classic RFCOMM and optional LE sockets into a shared queue that accept polls; open
     * is the flag the LE callback also checks.
     */
    @SuppressLint("MissingPermission")
    private class BluetoothListener(
        private val incoming: ArrayBlockingQueue<Socket>,
        private val server: BluetoothServerSocket,
        context: Context,
        private val leServer: SyncBluetoothLeListener?,
        private val open: AtomicBoolean,
    ) : Listener {
        // Blocks in server.accept; the IOException thrown once the server socket is closed ends
        // the thread.
        private val classic: Thread = thread(isDaemon = true, name = "sync-bluetooth-listener") {
            while (open.get()) {
                try {
                    val socket = BluetoothStream(server.accept())
                    // Locking the queue that close also locks means a socket accepted during
                    // shutdown, or when the 4 slots are full, is closed rather than left in the
                    // queue.
                    synchronized(incoming) {
                        if (!open.get() || !incoming.offer(socket)) socket.close()
                    }
                } catch (_: IOException) {
                    return@thread
                }
            }
        }

        override val isClosed: Boolean get() = !open.get()
        // Waits up to one second, then throws SocketTimeoutException so the caller's loop can
        // check isClosed.
        override fun accept(): Socket = incoming.poll(1, TimeUnit.SECONDS)
            ?: throw SocketTimeoutException()
        override fun close() {
            // Cleared before the lock is taken so that offers running at the same moment reject
            // their sockets.
            open.set(false)
            synchronized(incoming) {
                leServer?.close()
                server.close()
                classic.interrupt()
                val drained = ArrayList<Socket>(incoming.size)
                incoming.drainTo(drained)
                drained.forEach { runCatching { it.close() } }
            }
        }
    }

    /**
     * Timeouts come from the 1-second soTimeout that listen sets on the server socket.
     */
    private class ServerSocketListener(private val server: ServerSocket) : Listener {
        override val isClosed: Boolean get() = server.isClosed
        override fun accept(): Socket = server.accept()
        override fun close() = server.close()
    }

    /**
     * Keeps one listener per local binding, opening and retiring them as addresses change, and
     * merges all their sockets into one queue of 8.
     */
    private class LocalListeners(
        private val context: Context,
        private val port: Int,
    ) : Listener {
        private val queue = ArrayBlockingQueue<Socket>(8)
        private val bindings = linkedMapOf<SyncListenerBindings.Binding, Listener>()
        /**
         * The earliest elapsed-realtime time at which the next refresh may run.
         */
        private var refreshAt = 0L
        @Volatile private var closed = false
        /**
         * The first refresh runs under the object lock; if it binds nothing, a diagnostic event is
         * logged.
         */
        init {
            synchronized(this) {
                refresh()
                if (bindings.isEmpty()) SyncDiagnostics.event("listener.no_local_binding")
            }
        }
        override val isClosed: Boolean get() = closed

        @Synchronized
        private fun refresh() {
            val now = SystemClock.elapsedRealtime()
            // Refreshes at most once every 3 seconds and never after close; calls in between
            // return at once.
            if (closed || now < refreshAt) return
            refreshAt = now + 3_000
            // A Bluetooth binding is wanted only when the device's default mode is BLUETOOTH and
            // the adapter is on.
            val bluetoothReady = mode(context) == Mode.BLUETOOTH && address(context, Mode.BLUETOOTH) != null
            // SyncListenerBindings.changes compares the current bindings with the desired ones and
            // returns which to retire and which to open, using address() for each transport name.
            val plan = SyncListenerBindings.changes(bindings.keys, listOf(port), bluetoothReady) {
                address(context, Mode.valueOf(it))
            }
            plan.retire.forEach { binding ->
                bindings.remove(binding)?.let { runCatching { it.close() } }
                SyncDiagnostics.event("transport.listener_retired", mapOf("transport" to binding.transport))
            }
            // A binding that fails with IOException is logged and skipped; any other exception
            // leaves refresh and reaches the caller.
            plan.open.forEach { binding ->
                val listener = runCatching {
                    SyncTransport.listen(
                        context,
                        binding.port,
                        Mode.valueOf(binding.transport),
                        binding.host,
                    )
                }.getOrElse {
                    if (it is IOException) {
                        SyncDiagnostics.event("transport.listener_unavailable", mapOf("transport" to binding.transport), it)
                        return@forEach
                    }
                    throw it
                }
                bindings[binding] = listener
                SyncDiagnostics.event("transport.listener_bound", mapOf("transport" to binding.transport))
                // Each listener gets its own daemon thread that moves accepted sockets into the
                // shared queue until the listener closes or fails.
                Thread({
                    try {
                        while (!listener.isClosed) {
                            val socket = try {
                                listener.accept()
                            } catch (_: SocketTimeoutException) {
                                // Timeouts only loop back to check isClosed.
                                continue
                            }
                            // The identity check under the lock rejects sockets from a listener
                            // that has been retired or replaced, and a full queue rejects them
                            // too; both are closed.
                            val offered = synchronized(this) {
                                bindings[binding] === listener && queue.offer(socket)
                            }
                            if (!offered) socket.close()
                        }
                    } catch (_: IOException) {
                    } finally {
                        // When the loop ends for any reason, the binding is retired if this
                        // listener still owns it.
                        retire(binding, listener)
                    }
                }, "sync-transport-listener").apply { isDaemon = true }.start()
            }
            // The LAN advertisement is recomputed after every refresh that is not throttled.
            updateAdvertisement()
        }

        private fun updateAdvertisement() {
            SyncLanDiscovery.updateAdvertisement(
                context,
                SyncListenerBindings.wifiAdvertisement(
                    bindings.keys,
                    DeviceSync.PORT,
                ),
            )
        }

        /**
         * Only removes the binding if it still maps to this exact listener, so a newer listener
         * for the same binding is kept.
         */
        private fun retire(binding: SyncListenerBindings.Binding, listener: Listener) {
            runCatching { listener.close() }
            synchronized(this) {
                if (bindings[binding] === listener) {
                    bindings.remove(binding)
                    updateAdvertisement()
                }
            }
        }

        /**
         * Each accept call may refresh first, so bindings follow network changes while the caller
         * keeps polling.
         */
        override fun accept(): Socket {
            refresh()
            return queue.poll(1, TimeUnit.SECONDS) ?: throw SocketTimeoutException()
        }

        @Synchronized
        override fun close() {
            // Set first so that a refresh racing with close returns early and opens nothing.
            closed = true
            bindings.values.forEach { runCatching { it.close() } }
            bindings.clear()
            updateAdvertisement()
            // Drains and closes every socket left in the queue.
            while (true) queue.poll()?.let { runCatching { it.close() } } ?: break
        }
    }

    /**
     * Bluetooth binds classic RFCOMM plus LE when possible; other modes bind a TCP server socket
     * to one local IPv4 address.
     */
    internal fun listen(
        c: Context,
        port: Int,
        mode: Mode = this.mode(c),
        bindingAddress: String? = null,
    ): Listener {
        check(mode in availableModes) { "Unsupported Sync connection" }
        if (mode == Mode.BLUETOOTH) {
            // Up to 4 accepted Bluetooth sockets wait here; the classic thread and the LE callback
            // both close extra sockets.
            val accepted = ArrayBlockingQueue<Socket>(4)
            val open = AtomicBoolean(true)
            val classic = adapter(c).listenUsingRfcommWithServiceRecord("obvoTo Sync", uuid(port))
            // The LE listener needs API 29 and is optional: if it fails to start, classic RFCOMM
            // still listens on its own.
            val le = if (Build.VERSION.SDK_INT >= 29) {
                runCatching {
                    SyncBluetoothLeListener(
                        adapter(c),
                        SyncDiagnostics.ref(SyncPush.deviceId(c)),
                        port,
                    ) { socket ->
                        synchronized(accepted) {
                            if (!open.get() || !accepted.offer(BluetoothStream(socket))) socket.close()
                        }
                    }
                }.getOrNull()
            } else null
            return BluetoothListener(accepted, classic, c, le, open)
        }
        // Uses the given address, or else the current address for the mode, or else fails.
        val bindAddress = bindingAddress ?: address(c, mode) ?: error("Connect ${mode.label} first")
        return ServerSocket().also {
            it.reuseAddress = true
            // The backlog is 4, and resolve accepts only an IPv4 literal valid for the mode.
            it.bind(InetSocketAddress(resolve(bindAddress, mode), port), 4)
            it.soTimeout = 1_000
        }.let(::ServerSocketListener)
    }

    /** Receives from every bound local transport. */
    internal fun listenAll(c: Context, port: Int): Listener = LocalListeners(c, port)

    /**
     * Validates the peer, then opens a raw Bluetooth or TCP socket with no handshake.
     */
    internal fun connect(c: Context, peer: JSONObject, port: Int, timeout: Int): Socket {
        validate(peer)
        val mode = mode(peer)
        check(mode in availableModes) { "Unsupported Sync connection" }
        SyncDiagnostics.event("transport.connect", mapOf("transport" to mode.name, "endpoint" to "${peer.optString("host")}:$port"))
        if (mode == Mode.BLUETOOTH) {
            var lastFailure: Throwable? = null
            // Up to 3 tries, waiting 0, 400 and 800 ms first, with DeviceSync.guard run before and
            // after each wait.
            repeat(3) { attempt ->
                DeviceSync.guard()
                if (attempt > 0) {
                Thread.sleep(attempt * 400L)
                DeviceSync.guard()
            }
            @SuppressLint("MissingPermission")
            val socket = adapter(c).getRemoteDevice(peer.getString("host"))
                .createRfcommSocketToServiceRecord(uuid(port))
            // The close deadline is at least 15 seconds, so a requested 5,000 ms becomes 15,000 ms
            // for Bluetooth.
            @SuppressLint("MissingPermission")
            val timeoutTask = deadlines.schedule(
                Runnable { runCatching { socket.close() } },
                timeout.coerceAtLeast(15_000).toLong(),
                TimeUnit.MILLISECONDS,
            )
            try {
                socket.connect()
                return BluetoothStream(socket)
            } catch (error: Throwable) {
                runCatching { socket.close() }
                // Only IOException leads to another try; any other error is rethrown at once.
                if (error !is IOException) throw error
                lastFailure = error
                SyncDiagnostics.event("transport.bluetooth_connect_retry", mapOf("attempt" to attempt + 1))
            } finally {
                timeoutTask.cancel(false)
            }
            }
            throw lastFailure ?: error("Required value was null.")
        }
        var socket = Socket()
        try {
            if (mode == Mode.WIFI) {
                try {
                    // Binding to the physical Wi-Fi network keeps the connection off a cellular or
                    // VPN default route; if binding fails, a fresh unbound socket is used instead.
                    wifi(c.getSystemService(ConnectivityManager::class.java))
                        ?.bindSocket(socket)
                } catch (failure: IOException) {
                    SyncDiagnostics.event("transport.wifi_default_route", mapOf("cause" to failure.javaClass.simpleName))
                    socket.close()
                    socket = Socket()
                }
            }
            // The host must be an IPv4 literal that resolve accepts for the mode.
            socket.connect(InetSocketAddress(resolve(peer.getString("host"), mode), port), timeout)
            return socket
        } catch (t: Throwable) {
            socket.close()
            throw t
        }
    }

    /**
     * Returns the peer's hardware address for Bluetooth sockets and null for any other socket.
     */
    internal fun remoteBluetooth(socket: Socket): String? =
        (socket as? BluetoothStream)?.remote

    /**
     * One daemon thread serves every connect and I/O deadline; removeOnCancelPolicy drops
     * cancelled tasks so the many I/O timers that are cancelled on time do not pile up.
     */
    private val deadlines = ScheduledThreadPoolExecutor(1, ThreadFactory {
        Thread(it, "sync-transport-deadlines").apply { isDaemon = true }
    }).apply { removeOnCancelPolicy = true }

    /**
     * Presents a BluetoothSocket as a java.net.Socket whose stream calls are cut off after
     * soTimeout by closing the channel.
     */
    @SuppressLint("MissingPermission")
    internal class BluetoothStream(private val bluetooth: BluetoothSocket) : Socket() {
        private val input = object : InputStream() {
            override fun read(): Int = timed { bluetooth.inputStream.read() }
            override fun read(b: ByteArray, off: Int, len: Int): Int =
                timed { bluetooth.inputStream.read(b, off, len) }
        }
        private val output = object : OutputStream() {
            override fun write(b: Int) = timed { bluetooth.outputStream.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) =
                timed { bluetooth.outputStream.write(b, off, len) }
            override fun flush() = timed { bluetooth.outputStream.flush() }
        }
        /**
         * In milliseconds; zero turns the deadline off.
         */
        @Volatile private var timeout = 30_000
        @Volatile private var closed = false
        val remote: String get() = bluetooth.remoteDevice.address
        override fun getInputStream(): InputStream = input
        override fun getOutputStream(): OutputStream = output
        override fun setSoTimeout(value: Int) {
            require(value >= 0)
            timeout = value
        }
        override fun getSoTimeout(): Int = timeout
        override fun isClosed(): Boolean = closed
        override fun close() {
            closed = true
            bluetooth.close()
        }
        /**
         * Schedules close() for when the timeout runs out, so a blocked call then fails as the
         * socket closes; the task is cancelled in finally, and a timeout of 0 schedules nothing.
         */
        private fun <T> timed(operation: () -> T): T {
            val deadline = timeout.takeIf { it > 0 }?.let {
                deadlines.schedule(Runnable { runCatching { close() } }, it.toLong(), TimeUnit.MILLISECONDS)
            }
            try {
                return operation()
            } finally {
                deadline?.cancel(false)
            }
        }
    }
}
