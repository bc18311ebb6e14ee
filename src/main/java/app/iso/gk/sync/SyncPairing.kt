/*
 * Keeps all pairing and presence state in the DeviceSync.store config JSON. The inviting side uses
 * the keys pairInvite and pairPending, and the joining side uses pairJoinInvite, pairRequest and
 * pairJoinId. Every change that screens must see ends in notifyChanged, which bumps revision on
 * the main thread. A join runs in the IO coroutine scope and is tied to a joinGeneration token, so
 * stop or a newer request makes its wait fail. Presence probes run on a cached thread pool through
 * SyncPeerRefresh, which publishes reachability into online.
 */
package app.iso.gk.sync

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.MutableLiveData
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref

/**
 * Pairing and peer presence.
 *
 * The inviting device creates an invitation ("JGS2:" + Base64 of its JSON: id, sending device,
 * name, one-time key, expiry, address and port) and keeps it as "pairInvite". The joining device
 * sends "request" over SyncWire keyed by the invitation key; the inviter keeps it as "pairPending"
 * and both screens show the same six-digit code. The joiner accepts ("confirm"), the inviter
 * confirms the code and saves the pair; the joiner asks "status" until the inviter has saved it,
 * then saves the pair too. The pair key travels in the request, inside the encrypted wire.
 */
object SyncPairing {
    /**
     * Holds what [joining] carries while a join is running. A failed join, or stop, posts null to
     * clear it.
     */
    data class Joining(val id: String, val name: String, val deadline: Long, val attempt: Int)

    val joining = MutableLiveData<Joining?>()
    /**
     * Each request increments this counter and keeps the new value as its token, and stop
     * increments it as well. A running awaitConfirmed then fails with "Pairing cancelled", and a
     * failing older join cannot clear [joining] for a newer one.
     */
    val joinGeneration = AtomicInteger()
    /**
     * Holds a change counter only. Observers re-read the config when it moves.
     */
    val revision = MutableLiveData(0L)
    val online = MutableLiveData<Map<String, Boolean>>(emptyMap())

    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newCachedThreadPool()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The presence tracker gets the shared pool, the clock and a callback. The callback uses
     * postValue, because it is called from pool threads.
     */
    private val presence = SyncPeerRefresh(io, { now() }, { online.postValue(it) })
    /**
     * Every invitation text starts with this prefix, and parse rejects any text without it.
     */
    private const val PREFIX = "JGS2:"

    fun now(): Long = System.currentTimeMillis()

    fun notifyChanged() {
        // The read-increment-write runs only on the main thread, so concurrent callers never lose
        // an increment. A null value counts as 0.
        main.post { revision.value = (revision.value ?: 0L) + 1 }
    }

    // ---- presence -------------------------------------------------------------------------

    /** Probes the enabled peers with a control connection; [force] skips the freshness window. */
    fun refresh(c: Context, force: Boolean = false, allowZeroAutomatic: Boolean = false, stableOpen: Boolean = false) {
        // Uses the application context so that probes on pool threads do not keep an Activity
        // alive.
        val app = c.applicationContext
        if (!DeviceSync.enabled(app)) return
        val cfg = DeviceSync.config(app)
        // A peer whose view cannot be read counts as disabled, so it is not probed.
        val ids = SyncPeers.ids(cfg).filter { runCatching { SyncPeerControl.enabled(SyncPeers.view(cfg, it)) }.getOrDefault(false) }
        // An app open probes again, since readiness for it needs a check made after the open; a network change retries
        // failed peers at once instead of after their backoff.
        presence.refresh(ids, force || stableOpen, retryDelay = if (allowZeroAutomatic) 0L else null) { id ->
            val peer = DeviceSync.store.connection(id).getJSONObject("peer")
            // The probe is the control exchange: folder offers, Cloud handoffs and the folders accepted here go out, replies come back.
            SyncTransport.openControl(app, peer).use { session ->
                val record = DeviceSync.store.readPeer(id)
                // Collects an acceptance for every folder request of the peer that has one.
                val accepted = record.optJSONObject("folderRequests")?.keys()?.asSequence()?.mapNotNull { SyncFolderRequests.acceptance(record, it) }?.toList().orEmpty()
                // Only the first acceptance's destinations are sent, but the first reply of every
                // acceptance goes into the array. Example: acceptances A and B give the replies
                // [A.replies[0], B.replies[0]] and the destinations of A.
                val acceptance = accepted.firstOrNull()?.let { SyncFolderControl.Acceptance(JSONArray(accepted.map { it.replies.getJSONObject(0) }), it.destinations) }
                // The device names are written into the same JSON object before it is encoded, so
                // one message carries everything.
                session.wire.send(JSONObject(SyncFolderControl.request(SyncFolderRequests.offers(record), SyncFolderCloud.outgoing(record), acceptance))
                    .also { SyncDeviceNames.outgoing(record, it) }.toString().toByteArray())
                // Each probe reads exactly one reply.
                val reply = JSONObject(String(session.wire.receive()))
                // The reply's arrays are looked up by name, while the folder list comes from the
                // session's welcome. The callbacks apply control settings and names, take in Cloud
                // handoffs and pass folder replies on to SyncFolderRequests.
                SyncFolderControl.applyReply({ reply.optJSONArray(it) }, JSONArray(), session.welcome.optJSONArray("folders") ?: JSONArray(),
                    { SyncTransport.receiveControlSettings(id, reply); SyncDeviceNames.receive(app, id, reply) },
                    { SyncFolderCloud.receive(app, id, it) }) { replies, folders -> SyncFolderRequests.replies(app, replies, folders, id) }
                // The lambda's result is the probe result. Failures to connect or to parse surface
                // as exceptions, so the probe does not return true.
                true
            }
        }
    }

    fun refreshInProgress(): Boolean = presence.hasActiveChecks()

    /** One device's presence: connected, being checked, and when a failed check is retried. */
    internal fun status(peerId: String): SyncPeerPresence.Status = presence.status(peerId)

    fun presenceHint(c: Context, peerId: String, control: Boolean) {
        // The hint is recorded first, so the ordinary, unforced refresh that follows already sees
        // it.
        presence.hint(peerId, control)
        refresh(c)
    }

    fun observedPeer(peerId: String) = presence.observed(peerId)

    fun foregroundOpened() = presence.foregroundOpened()

    fun readyForAppOpen(peerId: String): Boolean = presence.readyForAppOpen(peerId)

    fun resumeOnAppOpen(activity: Activity) {
        val c = activity.applicationContext
        if (!DeviceSync.enabled(c)) return
        // The relay is resumed before probing, so peers reached only through it can answer.
        SyncPairRelay.resume(c)
        refresh(c)
    }

    fun stop() {
        // Incrementing first makes any join loop still running see cancellation on its next check.
        joinGeneration.incrementAndGet()
        joining.postValue(null)
        SyncPairRelay.stop()
        presence.clear()
        online.postValue(emptyMap())
    }

    // ---- folder control -------------------------------------------------------------------

    fun deliverFolderOffer(c: Context, peerId: String, folderId: String) = deliver(c, peerId, folderId, false)

    fun deliverFolderAcceptance(c: Context, peerId: String, folderId: String) = deliver(c, peerId, folderId, true)

    // The offer rides on the next control exchange with the peer; without a direct route it is
    // queued on the server.
    private fun deliver(c: Context, peerId: String, folderId: String, acceptance: Boolean) {
        val app = c.applicationContext
        // Runs on the pool, off the caller's thread, because queueing may need the network. When
        // queueing returns false, a control hint triggers a probe whose exchange carries the
        // offer.
        io.execute {
            if (!SyncPush.queueFolderControl(app, peerId, folderId, acceptance)) presenceHint(app, peerId, true)
        }
    }

    // ---- invitation (inviting side) -------------------------------------------------------

    /** This install's device id, the one its hellos carry. */
    fun identity(c: Context): String = SyncPush.deviceId(c)

    fun create(c: Context, scannerCloud: Boolean): String {
        // The key is 32 random bytes and is shared with the joining device only through the
        // invitation text.
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        val invite = JSONObject()
            .put("version", 1)
            .put("id", UUID.randomUUID().toString())
            .put("senderDeviceId", identity(c))
            .put("name", DeviceSync.deviceName(c).take(80))
            .put("key", SyncStore.encode(key))
            .put("expires", SyncPairLease.deadline(now()))
            .put("host", DeviceSync.address().orEmpty())
            .put("port", DeviceSync.PORT)
            .put("cloud", scannerCloud)
        // Replacing pairInvite and dropping pairPending means a request made for an earlier
        // invitation can no longer be confirmed.
        DeviceSync.store.update { it.put("pairInvite", invite).remove("pairPending") }
        DeviceSync.start(c)
        notifyChanged()
        return text(invite)
    }

    private fun text(invite: JSONObject): String {
        val public = JSONObject()
        // Only these fields are exported, so local flags such as used and copied never appear in
        // the text.
        for (name in listOf("version", "id", "senderDeviceId", "name", "key", "expires", "host", "port", "cloud")) public.put(name, invite.opt(name))
        return PREFIX + SyncStore.encode(public.toString().toByteArray())
    }

    private fun parse(text: String): JSONObject {
        require(text.trim().startsWith(PREFIX)) { "Not an obvoTo pairing invitation" }
        // A failure to trim, decode the Base64 or parse the JSON ends in the same
        // IllegalArgumentException as a missing prefix.
        return runCatching { JSONObject(String(SyncStore.decode(text.trim().removePrefix(PREFIX)))) }
            .getOrElse { throw IllegalArgumentException("Not an obvoTo pairing invitation") }
    }

    /**
     * getString throws when the invitation carries no name.
     */
    fun invitationName(text: String): String = parse(text).getString("name")

    /** The device an invitation names, shown before connecting to it. */
    fun invitationPreview(text: String): SyncInvitationPreview = parse(text).let { SyncInvitationPreview(it.getString("name"), it.getString("senderDeviceId")) }

    /** The open invitation, for Tap to Share's NFC publishing; null when none is current. */
    fun nfcInvitation(c: Context): String? {
        val invite = DeviceSync.config(c).optJSONObject("pairInvite") ?: return null
        // A missing expiry reads as 0, which is always past, so no text is returned.
        if (now() >= invite.optLong("expires") || invite.optBoolean("used")) return null
        return text(invite)
    }

    fun copied(c: Context) {
        var id = ""
        // The id is captured inside the update lambda. It stays blank when there is no invitation,
        // and then the relay is not told.
        DeviceSync.store.update { cfg -> cfg.optJSONObject("pairInvite")?.let { id = it.getString("id"); it.put("copied", true) } }
        if (id.isNotBlank() && SyncPush.authorized(c)) SyncPairRelay.copied(c, id)
    }

    /** An invitation with no local address can only be reached through the relay. */
    fun needsInternetAccess(c: Context, text: String): Boolean =
        runCatching { parse(text).optString("host").isBlank() }.getOrDefault(false) && !SyncPush.authorized(c)

    /**
     * Both devices can compute this code, since each holds the invitation key and the request's
     * key and receiver id. The NUL byte keeps the boundary between the two fields unambiguous.
     */
    private fun code(invite: JSONObject, request: JSONObject): String {
        val digest = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(SyncStore.decode(invite.getString("key")), "HmacSHA256"))
            doFinal((request.getString("key") + "\u0000" + request.getString("receiverDeviceId")).toByteArray())
        }
        // Reads the first four bytes big-endian and clears the top bit, giving a non-negative
        // 31-bit value. Example: 0x80 00 00 2A becomes 42, which is formatted as "000042".
        val value = ((digest[0].toInt() and 0x7f) shl 24) or ((digest[1].toInt() and 0xff) shl 16) or
            ((digest[2].toInt() and 0xff) shl 8) or (digest[3].toInt() and 0xff)
        return "%06d".format(value % 1_000_000)
    }

    /** Serves one pairing connection that arrived through the relay. */
    fun handle(c: Context, socket: Socket) {
        val invite = DeviceSync.config(c).optJSONObject("pairInvite") ?: return
        // The inviter serves this wire with the invitation key, the same key the joiner's call
        // uses.
        SyncWire(socket, SyncStore.decode(invite.getString("key")), true).use { wire ->
            while (true) {
                // Messages are answered on this one connection until a receive or parse fails. The
                // loop then returns, and use closes the wire.
                val message = runCatching { JSONObject(String(wire.receive())) }.getOrNull() ?: return
                wire.send(respond(c, message, socket.inetAddress?.hostAddress.orEmpty()).toString().toByteArray())
            }
        }
    }

    /** Answers one pairing message that authenticated with the open invitation's key. */
    internal fun respond(c: Context, message: JSONObject, remoteHost: String): JSONObject = try {
        // Every operation fails once the invitation is gone or expired. The catch below turns that
        // failure into an error reply.
        val invite = DeviceSync.config(c).optJSONObject("pairInvite") ?: error("Invitation expired")
        check(now() < invite.getLong("expires")) { "Invitation expired" }
        when (message.optString("op")) {
            "request" -> {
                // The used flag is set by confirm, so once a pair is saved no further request is
                // accepted.
                check(!invite.optBoolean("used")) { "Invitation already used" }
                // The request's invitation id, sender and receiver are handed to SyncPairIdentity
                // together with this invitation and this device's identity for checking.
                SyncPairIdentity.requireRequest(
                    message.optLong("version"), invite.getString("id"), invite.getString("senderDeviceId"), identity(c),
                    message.optString("invitationId"), message.optString("senderDeviceId"), message.optString("receiverDeviceId"),
                )
                val name = message.getString("name").take(80)
                // The pair key must decode to exactly 32 bytes. The name is capped at 80
                // characters and must not be blank.
                require(name.isNotBlank() && SyncPairIdentity.validId(message.getString("pairId")) && SyncStore.decode(message.getString("key")).size == 32)
                // Copies the request and adds the code, the address it came from, and both flags
                // set to false. A later request overwrites an earlier pending one.
                val pending = JSONObject(message.toString()).put("code", code(invite, message)).put("host", remoteHost)
                    .put("accepted", false).put("confirmed", false)
                DeviceSync.store.update { it.put("pairPending", pending) }
                notifyChanged()
                requestAlert(c)
                // The reply echoes the identity fields, and adds the host the inviter saw, back to
                // the joiner.
                JSONObject(SyncPairIdentity.Response(invite.getString("id"), invite.getString("senderDeviceId"), invite.getString("name"), message.getString("receiverDeviceId"), name).fields())
                    .put("requestHost", remoteHost)
            }
            "confirm" -> {
                // The match and the accepted flag are written in one store update, so a pending
                // request that is replaced in between cannot be marked by mistake.
                DeviceSync.store.update { cfg ->
                    val pending = cfg.optJSONObject("pairPending") ?: error("Pairing expired")
                    check(pending.getString("pairId") == message.optString("pairId") && pending.getString("key") == message.optString("key")) { "Pairing code or key does not match" }
                    pending.put("accepted", true)
                }
                notifyChanged()
                JSONObject().put("ok", true)
            }
            "status" -> {
                val pending = DeviceSync.config(c).optJSONObject("pairPending")
                // When pairPending is missing, null never equals the message's pairId, so the
                // check fails before the !! below is reached.
                check(pending?.optString("pairId") == message.optString("pairId")) { "Pairing expired" }
                JSONObject().put("confirmed", pending!!.optBoolean("confirmed"))
            }
            else -> error("Unknown pairing operation")
        }
    } catch (error: Exception) {
        // Any exception, including a JSONException from a missing field, becomes an error reply.
        // The connection stays open for the next message.
        JSONObject().put("error", error.message ?: "Pairing failed")
    }

    /** The inviting side confirms the code its user compared with the joining screen. */
    fun confirm(c: Context, code: String, key: String) {
        // The event is filled inside the update lambda, which is why it is declared as a nullable
        // var outside it.
        var event: SyncPairSuccess.Event? = null
        DeviceSync.store.update { cfg ->
            val invite = cfg.optJSONObject("pairInvite") ?: error("Invitation expired")
            val pending = cfg.optJSONObject("pairPending") ?: error("No device has asked to join yet")
            val invitation = invite.getString("id"); val sender = invite.getString("senderDeviceId"); val receiver = pending.getString("receiverDeviceId")
            // The stored key and code are compared with the ones this user entered and saw.
            SyncPairIdentity.acceptance(
                SyncPairIdentity.Acceptance(invitation, sender, receiver, pending.getString("key"), pending.getString("code")),
                SyncPairIdentity.Acceptance(invitation, sender, receiver, key, code),
            )
            // Takes the accepted, confirmed and used flags and the expiry, so confirming is
            // refused out of order, twice or too late.
            SyncPairIdentity.confirmation(pending.optBoolean("accepted"), pending.optBoolean("confirmed"), invite.optBoolean("used"), invite.getLong("expires"), now())
            // The peer uses the port from the request, or 47839 if there is none. The WIFI
            // endpoint is the address the request arrived from, and localCloud is the inverse of
            // the invitation's cloud flag.
            val peer = JSONObject().put("id", pending.getString("pairId")).put("key", pending.getString("key"))
                .put("name", pending.getString("name")).put("deviceId", receiver).put("port", pending.optInt("port", 47839))
                .put("endpoints", JSONObject().put("WIFI", pending.optString("host"))).put("localCloud", !invite.optBoolean("cloud"))
            SyncPeers.add(cfg, peer, JSONObject().put("id", peer.getString("id")).put("key", peer.getString("key")).put("host", pending.optString("host")))
            // Setting confirmed is what the joiner's status poll waits for. Setting used blocks
            // further requests and NFC publishing.
            pending.put("confirmed", true)
            invite.put("used", true)
            event = SyncPairSuccess.Event(peer.getString("id"), receiver, peer.getString("name"), SyncPairSuccess.Role.INVITER)
            record(cfg, event!!)
        }
        notifyChanged()
        // A forced refresh probes the new peer at once, instead of waiting for the freshness
        // window to end.
        refresh(c, true)
    }

    /** [SyncPairRequestAlert]: a device asked to join; the alert opens Device sync on the pairing panel. */
    private fun requestAlert(c: Context) {
        // Nothing is posted when sync screens are hidden or notifications are off.
        if (SyncPreferences.hidden(c) || !NotificationManagerCompat.from(c).areNotificationsEnabled()) return
        val manager = c.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists with this id does not add a second one.
        manager.createNotificationChannel(NotificationChannel("sync_pairing", "Device pairing", NotificationManager.IMPORTANCE_HIGH))
        val intent = Intent(c, MainActivity::class.java).putExtra("showDeviceSync", true).putExtra("sync.page", "Devices")
            .putExtra("sync.pairing", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val open = PendingIntent.getActivity(c, 47842, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        runCatching {
            // The fixed tag and id make a newer request replace an earlier alert. Errors from
            // notify are swallowed, so the pairing reply still goes out.
            manager.notify("sync-pair-request", 47842, NotificationCompat.Builder(c, "sync_pairing")
                .setSmallIcon(R.drawable.ic_device_sync)
                .setContentTitle(SyncPairRequestAlert.title)
                .setContentText(SyncPairRequestAlert.body)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build())
        }
    }

    // ---- joining side ---------------------------------------------------------------------

    fun request(c: Context, text: String, bluetoothHost: String?, confirmOnConnect: Boolean) {
        val invite = parse(text)
        // The Bluetooth host is added only to this parsed copy, which is stored as pairJoinInvite.
        bluetoothHost?.let { invite.put("bluetooth", it) }
        val cfg = DeviceSync.config(c)
        // Rejects stale or expired invitations and ones from a device already paired, judged by
        // the deviceId of the saved peers.
        SyncPairIdentity.fresh(
            invite.optLong("version"), invite.optString("id"), invite.optString("senderDeviceId"), invite.optString("name"),
            invite.optLong("expires"), now(),
            paired = SyncPeers.views(cfg).any { it.optJSONObject("peer")?.optString("deviceId") == invite.optString("senderDeviceId") },
        )
        // This join's token; see joinGeneration.
        val token = joinGeneration.incrementAndGet()
        val request = JSONObject()
            .put("version", 1)
            .put("invitationId", invite.getString("id"))
            .put("senderDeviceId", invite.getString("senderDeviceId"))
            .put("receiverDeviceId", identity(c))
            .put("name", DeviceSync.deviceName(c).take(80))
            .put("pairId", UUID.randomUUID().toString())
            .put("key", SyncStore.encode(ByteArray(32).also(SecureRandom()::nextBytes)))
            .put("port", DeviceSync.PORT)
        // The joiner computes the code itself, the same way the inviter will, so both screens can
        // show it.
        request.put("code", code(invite, request))
        // Records which invitation is being joined, and drops any pairRequest left from an earlier
        // join.
        DeviceSync.store.update { it.put("pairJoinId", invite.getString("id")).put("pairJoinInvite", invite).remove("pairRequest") }
        val deadline = SyncPairingWait.deadline(invite.getLong("expires"), now())
        // A mutable counter handed to retryPairing, so attempts are counted across its retries.
        val attempt = Ref.IntRef()
        scope.launch {
            runCatching {
                retryPairing(deadline, token, attempt, invite.getString("id"), invite.getString("name"), c.applicationContext, invite, request, confirmOnConnect)
                // The request is in: the joining screen shows its code while the inviting device confirms it.
                notifyChanged()
                // With confirmOnConnect the wait starts at once. Otherwise approveJoining starts
                // it after the user accepts.
                if (confirmOnConnect) awaitConfirmed(c.applicationContext, token, deadline)
            }.onFailure {
                SyncDiagnostics.event("pair.join_failed", error = it)
                // Only the current join clears [joining]. A superseded join leaves the newer
                // join's state alone.
                if (token == joinGeneration.get()) joining.postValue(null)
            }
            notifyChanged()
        }
    }

    /** The joining user accepted the code: tell the inviter, then wait until it saved the pair. */
    fun approveJoining(c: Context, key: String, done: (String?) -> Unit) {
        val app = c.applicationContext
        // Reads the generation without incrementing it, so a stop or a new request makes this wait
        // fail.
        val token = joinGeneration.get()
        scope.launch {
            val failure = runCatching {
                val cfg = DeviceSync.config(app)
                val invite = cfg.optJSONObject("pairJoinInvite") ?: error("Invitation expired")
                val request = cfg.optJSONObject("pairRequest") ?: error("Invitation expired")
                // The stored request's key must match the key the screen holds, so a newer request
                // is not approved by an older screen.
                check(request.getString("key") == key) { "Pairing code or key does not match" }
                confirmRequest(app, invite, request)
                awaitConfirmed(app, token, SyncPairingWait.deadline(invite.getLong("expires"), now()))
            }.exceptionOrNull()
            // done runs on the main thread with null on success, or with the failure's message.
            main.post { done(failure?.let { it.message ?: "Pairing failed" }) }
        }
    }

    fun confirmRequest(c: Context, invite: JSONObject, request: JSONObject) {
        call(c, invite, JSONObject().put("op", "confirm").put("pairId", request.getString("pairId")).put("key", request.getString("key")))
    }

    private fun awaitConfirmed(c: Context, token: Int, deadline: Long) {
        val cfg = DeviceSync.config(c)
        // getJSONObject throws here if the join state was already removed.
        val invite = cfg.getJSONObject("pairJoinInvite")
        val request = cfg.getJSONObject("pairRequest")
        while (true) {
            // Cancellation and the deadline are checked before every poll. An error reply from the
            // inviter, such as "Pairing expired", throws out of the loop through call.
            check(token == joinGeneration.get()) { "Pairing cancelled" }
            check(now() < deadline) { "Invitation expired" }
            if (call(c, invite, JSONObject().put("op", "status").put("pairId", request.getString("pairId"))).optBoolean("confirmed")) break
            // Polls once a second.
            Thread.sleep(1_000)
        }
        DeviceSync.store.update { cfg ->
            val peer = JSONObject().put("id", request.getString("pairId")).put("key", request.getString("key"))
                .put("name", invite.getString("name")).put("deviceId", invite.getString("senderDeviceId"))
                .put("port", invite.optInt("port", 47839)).put("endpoints", JSONObject().put("WIFI", invite.optString("host")))
                .put("localCloud", invite.optBoolean("cloud"))
            SyncPeers.add(cfg, peer, JSONObject().put("id", peer.getString("id")).put("key", peer.getString("key")).put("host", invite.optString("host")))
            // Removing the join keys means approveJoining and this method find no stale join
            // afterwards.
            cfg.remove("pairRequest"); cfg.remove("pairJoinInvite"); cfg.remove("pairJoinId")
            record(cfg, SyncPairSuccess.Event(peer.getString("id"), invite.getString("senderDeviceId"), invite.getString("name"), SyncPairSuccess.Role.JOINER))
        }
        joining.postValue(null)
        notifyChanged()
        refresh(c, true)
    }

    /** One request/reply exchange with the inviting device, keyed by the invitation key. */
    fun call(c: Context, invite: JSONObject, message: JSONObject): JSONObject {
        val host = invite.optString("host")
        val socket = if (host.isNotBlank()) {
            // When the invitation has a local host, a direct TCP connection is made with a 5 s
            // connect timeout. Otherwise the relay is used.
            Socket().apply { connect(InetSocketAddress(host, invite.optInt("port", 47839)), 5_000) }
        } else SyncPairRelay.connect(c, invite)
        return SyncWire(socket, SyncStore.decode(invite.getString("key")), false, 10_000).use { wire ->
            wire.send(message.toString().toByteArray())
            // Each call carries one message per connection. A reply that has an error field is
            // thrown as an IllegalStateException with that text.
            JSONObject(String(wire.receive())).also { if (it.has("error")) error(it.getString("error")) }
        }
    }

    fun validateIdentity(invite: JSONObject, response: JSONObject, receiver: String, receiverName: String) {
        // Builds the response expected from this invitation and receiver. verify reads each field
        // from the actual response by name.
        SyncPairIdentity.Response(invite.getString("id"), invite.getString("senderDeviceId"), invite.getString("name"), receiver, receiverName)
            .verify { response.optString(it) }
    }

    // ---- pairing success notice -----------------------------------------------------------

    private fun record(cfg: JSONObject, event: SyncPairSuccess.Event) {
        // A read-modify-write on the cfg object that the caller's update is holding, so the notice
        // is saved together with the pair.
        SyncPairSuccessCodec.write(cfg, SyncPairSuccess.confirmed(SyncPairSuccessCodec.read(cfg), event, confirmed = true, durable = true))
    }

    fun pendingSuccess(c: Context): SyncPairSuccess.Event? {
        val cfg = DeviceSync.config(c)
        // Consumes against the current peer ids, but only returns the event. Nothing is written
        // here.
        return SyncPairSuccess.consume(SyncPairSuccessCodec.read(cfg), SyncPeers.ids(cfg).toSet()).first
    }

    fun acknowledgeSuccess(c: Context, pairId: String) {
        DeviceSync.store.update { cfg ->
            val (event, next) = SyncPairSuccess.consume(SyncPairSuccessCodec.read(cfg), SyncPeers.ids(cfg).toSet())
            // Clears the notice only when it belongs to this pairId, so acknowledging a stale
            // notice leaves a newer one in place.
            if (event?.pairId == pairId) SyncPairSuccessCodec.write(cfg, next)
        }
    }
}
