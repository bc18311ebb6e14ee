/*
 * Runs this device's side of an HTTPS sync relay. It gets and stores a bearer token, registers
 * each paired peer under a pair id made by HMAC from the shared peer key, and keeps a long-lived
 * event stream open on a background thread. Stream events either pass on presence hints or start
 * drain, which fetches queued requests, decrypts them with AES-GCM keyed from the same peer key,
 * and then either applies folder-control messages or hands one run to the run queue under a lease
 * that is renewed and then settled on the server. Outgoing run and folder-control requests are
 * encrypted before they are posted. A generation counter shared by start, stop and every
 * background loop lets a superseded thread see that it is stale, and api retries pair-scoped calls
 * once after re-registering the pair when the server denies pair access.
 */
package app.iso.gk.sync

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.iso.gk.BuildConfig
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.AppNotifications
import app.iso.gk.utils.DuplicateScanCompletion
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object SyncPush {
    internal val serviceHost = (SyncServiceEndpoint.host(BuildConfig.DEBUG))
    private val BASE = "https://$serviceHost/sync"
    /**
     * A cached pool, because listenLoop holds one thread for as long as it listens while drains,
     * hints, revocations and settlements need threads of their own.
     */
    private val io = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Debounced "pair changed" announcement. It captures the generation on the main thread and
     * checks it again before each peer, so a stop() during the loop ends it early. Each peer's
     * failure is swallowed so the others still get notified.
     */
    private val controlHint = Runnable {
        val c = pushContext ?: return@Runnable
        if (!listening) return@Runnable
        val token = generation
        io.execute {
            if (!listening || generation!=token || !authorized(c)) return@execute
            registerPairs(c)
            for (peer in SyncPeers.views(DeviceSync.config(c))) {
                if (!listening || generation!=token) return@execute
                runCatching { api(c,"/pairs/${pairId(peer)}/changed",JSONObject()) }
            }
        }
    }
    /**
     * Coalesces bursts: each call cancels the pending hint and schedules it again, so five calls
     * 200 ms apart produce one hint 1.5 s after the last call.
     */
    internal fun controlChanged() {
        main.removeCallbacks(controlHint)
        main.postDelayed(controlHint,1_500)
    }
    /**
     * Raised only by ensureAccess. listenLoop treats it apart from other errors: it stops
     * listening and sets a five-minute backoff instead of reconnecting.
     */
    private class AccessRequired(message:String): IllegalStateException(message)
    private const val FOLDER_CONTROL = "folder-control-v1"
    /**
     * Five minutes in milliseconds, 300,000; it is the upper bound on how old a received
     * folder-control message may be.
     */
    private const val FOLDER_CONTROL_MAX_AGE = 5L*60L*1000L
    /**
     * In release builds the id passes through untouched. In debug builds the id is also written
     * once to a no-backup file, which is never overwritten, and any file error is ignored.
     */
    private fun diagnosticIdentity(c: Context, id: String): String {
        if (!BuildConfig.DEBUG) return id
        runCatching {
            val identity = File(c.noBackupFilesDir,"sync-test-identity.json")
            if (!identity.exists()) identity.writeText(JSONObject().put("deviceId",id).toString())
        }
        return id
    }
    // Instrumentation grants only apply to debug builds running as device tests.
    private fun hasInstrumentationGrant(): Boolean = BuildConfig.DEBUG && System.getProperty("obvoto.deviceTest") == "true"
    /**
     * The fast path reads the UI snapshot. Otherwise the id is looked up again inside the update
     * block, and a new one is made only if that lookup is still blank, so an id already stored is
     * kept rather than replaced.
     */
    fun deviceId(c: Context): String {
        DeviceSync.init(c)
        DeviceSync.store.readUi().optString("pushDeviceId").takeIf(String::isNotBlank)?.let { return diagnosticIdentity(c,it) }
        var id = ""
        DeviceSync.store.update {
            id = it.optString("pushDeviceId").ifBlank {
                val instrumented = File(c.noBackupFilesDir,"sync-push-test.json")
                // The test file supplies a fixed id only when the instrumentation grant holds;
                // otherwise a random UUID becomes the permanent id.
                if (hasInstrumentationGrant() && instrumented.isFile) JSONObject(instrumented.readText()).getString("deviceId")
                else UUID.randomUUID().toString()
            }
            it.put("pushDeviceId",id)
        }
        return diagnosticIdentity(c,id)
    }

    /**
     * Central HTTP entry point. Paths that accessRetry.route maps to a pair go through a guarded
     * path: allow() can refuse outright while a retry is pending, and a PairAccessDenied is turned
     * into one forced re-registration of that pair followed by one repeat of the request. If the
     * repeat fails, its exception escapes and recovered() is not called. Unauthenticated calls and
     * paths with no pair route go straight to request.
     */
    internal fun api(c: Context, path: String, body: JSONObject?=null, authenticate:Boolean=true, method: String?=null): JSONObject {
        val repair = accessRetry.route(path,body?.optString("pairId"))
        if (repair != null && authenticate) {
            val token = DeviceSync.config(c).optString("pushToken")
            // accessRetry is shared by every io thread, so each call into it holds its monitor.
            // The token is passed along so the retry state is tied to the credential in use.
            val allowed = synchronized(accessRetry) { accessRetry.allow(repair,token) }
            if (!allowed) throw IllegalStateException("Pair authorization retry pending")
            try { return request(c,path,body,authenticate,method) } catch (denied: PairAccessDenied) {
                if (!synchronized(accessRetry) { accessRetry.denied(repair,token) }) throw denied
                // Re-register the pair once and retry the request with the refreshed proof.
                val peer = SyncPeers.views(DeviceSync.config(c)).firstOrNull {
                    // Same filter as registerPairs. If no active peer with this pair id exists,
                    // the original denial is rethrown, because there is nothing to re-register.
                    it.has("pairedHost") && !SyncUnpair.blocked(it) && pairId(it) == repair.pair
                } ?: throw denied
                registerPair(c,peer,force=true)
                val reply = request(c,path,body,authenticate,method)
                synchronized(accessRetry) { accessRetry.recovered(repair,token) }
                return reply
            }
        }
        return request(c,path,body,authenticate,method)
    }

    /**
     * Thrown by request only for a 403 on a path that has a pair route, so that api can catch
     * exactly this case and repair it.
     */
    private class PairAccessDenied : IllegalStateException("Verified pair access is required for Internet Sync")

    /**
     * One synchronous call per invocation, always disconnected in finally. Redirects are not
     * followed, so a 3xx status takes the non-2xx path and ends in an exception.
     */
    private fun request(c: Context, path: String, body: JSONObject?, authenticate: Boolean, method: String?): JSONObject {
        val conn = URL(BASE + path).openConnection() as HttpURLConnection
        try {
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 10_000; conn.readTimeout = 30_000
            method?.let { conn.requestMethod = it }
            if (authenticate) conn.setRequestProperty("Authorization", "Bearer " + DeviceSync.config(c).optString("pushToken"))
            // A body always makes the request a POST, overriding any method passed in, so callers
            // pass a method only with a null body, as the DELETE calls do.
            if (body != null) { conn.requestMethod = "POST"; conn.doOutput = true; conn.setRequestProperty("Content-Type","application/json"); conn.outputStream.use { it.write(body.toString().toByteArray()) } }
            val status = conn.responseCode
            // The rejection is logged before any of the typed exceptions below are chosen, so
            // every non-2xx status leaves a diagnostic event.
            if (status !in 200..299) SyncDiagnostics.event("push.http_rejected",SyncHttpDiagnostics.fields(path,status,conn.requestMethod))
            // A 409 on device registration has its own message; a 409 on any other path gets the
            // paired-devices message below.
            if (status == 409 && path == "/devices") throw IllegalStateException("Your Sync plan has reached its device limit.")
            if (status !in 200..299) {
                // Error bodies larger than 4 KiB are ignored rather than parsed.
                val error = runCatching { conn.errorStream?.use { stream -> val data = ByteArray(4097); var read = 0; while (read < data.size) { val count = stream.read(data,read,data.size-read); if (count <=0) break; read += count }; read.takeIf { it <= 4096 }?.let { JSONObject(String(data,0,it)).optString("detail") } } }.getOrNull()
                // The cleanup denial is tested before the pair denial, so a DELETE rejected as
                // cleanup is reported as SyncCleanupDenied even if its path also has a pair route.
                if (SyncCleanupDenied.matches(path,conn.requestMethod,status,error)) throw SyncCleanupDenied()
                if (status == 403 && accessRetry.route(path,body?.optString("pairId")) != null) throw PairAccessDenied()
            }
            // User-facing text for the remaining failures: 401 or 403 mean the account must be
            // verified, 409 means the peer is not running, and anything else includes the status
            // number.
            val message = when (status) {
                401,403 -> "Sign in to a verified obvoTo account to use Internet Sync"
                409 -> "Open obvoTo on both paired devices first"
                else -> "Sync request service unavailable ($status)"
            }
            if (status !in 200..299) throw IllegalStateException(message)
            // The success body is read through SyncResponseReader and decoded as UTF-8. A body
            // that is not a JSON object throws from the JSONObject constructor.
            return conn.inputStream.use { input -> SyncResponseReader.read(input) }.toString(Charsets.UTF_8).let(::JSONObject)
        } finally { conn.disconnect() }
    }

    fun authorizePurchase(c: Context, purchaseToken: String) {
        authorize(c, purchaseToken, "", "")
    }

    fun authorizeLinkedAccount(c: Context, token: String) {
        authorize(c, "", "", token)
    }

    /**
     * Exactly one of the three credentials is non-empty per caller. The device secret is made once
     * from 32 random bytes and reused afterwards. Registration is sent without a bearer token,
     * since none may exist yet. On success the token, expiry and linked flag are stored, the
     * access backoff is cleared and listening starts.
     */
    private fun authorize(c: Context, purchase: String, test: String, linked: String) {
        var secret = ""
        DeviceSync.store.update {
            secret = it.optString("pushDeviceSecret").ifBlank {
                ByteArray(32).also(SecureRandom()::nextBytes).let { bytes -> SyncStore.encode(bytes) }
            }
            it.put("pushDeviceSecret",secret)
        }
        val reply = api(
            c,
            "/devices",
            JSONObject()
                .put("deviceId",deviceId(c))
                .put("deviceSecret",secret)
                .put("name","obvoTo device")
                .put("purchaseToken",purchase)
                .put("testGrant",test)
                .put("linkedAccountToken",linked),
            false
        )
        DeviceSync.store.update {
            it.put("pushToken",reply.getString("accessToken"))
            // Stored in epoch seconds, which is why authorized divides the current time by 1000
            // before comparing.
            it.put("pushExpires",reply.getLong("expiresAt"))
            it.put("pushLinkedAccount",linked.isNotBlank())
        }
        // Clears any AccessRequired backoff, so the start call below is not refused by the earlier
        // failure.
        accessRetryAt = 0L
        start(c, force = false)
    }

    internal fun clearLinkedAuthorization(c: Context) {
        val config = DeviceSync.config(c)
        // A token without the linked flag counts as linked because the default is true. Only a
        // token explicitly marked non-linked survives this call.
        if (!config.optBoolean("pushLinkedAccount", true) || !config.has("pushToken")) return
        // Listening stops before the token is removed, so the stream thread does not go on using
        // credentials that are being cleared.
        stop()
        DeviceSync.store.update {
            it.remove("pushToken")
            it.remove("pushExpires")
            it.remove("pushLinkedAccount")
        }
    }

    internal fun prepare(c: Context) {
        ensureAccess(c)
        registerPairs(c)
    }

    internal fun accessToken(c: Context): String {
        ensureAccess(c)
        // getString throws if ensureAccess returned without a token being stored.
        return DeviceSync.config(c).getString("pushToken")
    }

    private var pushContext: Application? = null
    /**
     * Keeps a 30-second margin. With expiry 1,000,030 s and now 1,000,000 s, the test is 1,000,030
     * > 1,000,030, which is false, so the token already counts as expired.
     */
    fun authorized(c: Context): Boolean =
        DeviceSync.settings(c).optLong("pushExpires") > System.currentTimeMillis() / 1000 + 30

    /**
     * A deadline on the elapsedRealtime clock. A non-forced start is refused until it passes;
     * authorize resets it to zero.
     */
    @Volatile private var accessRetryAt = 0L
    /**
     * Returns when the token is still valid. Otherwise a debug device-test grant file is used to
     * authorize, and without one AccessRequired is thrown.
     */
    private fun ensureAccess(c: Context) {
        if (authorized(c)) return
        if (hasInstrumentationGrant()) {
            val f = File(c.noBackupFilesDir, "sync-push-test.json")
            if (f.isFile) {
                val grant = JSONObject(f.readText()).getString("testGrant")
                authorize(c, "", grant, "")
                return
            }
        }
        throw AccessRequired("Sign in to your obvoTo account to use Internet Sync.")
    }

    /**
     * HMAC-SHA256 keyed with the decoded peer key over a context built from the label, so each
     * label (pair, server-proof, payload, folder-control and the scopes below) gives an
     * independent 32-byte value from the same secret.
     */
    private fun derive(cfg: JSONObject, label: String): ByteArray {
        val peer = cfg.getJSONObject("peer")
        val key = SyncStore.decode(peer.getString("key"))
        return Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key,"HmacSHA256")); doFinal(SyncPushWire.derivationContext(label)) }
    }
    /**
     * 32 bytes rendered as 64 lowercase hex characters; both devices of a pair derive the same id
     * from their shared key.
     */
    internal fun pairId(cfg: JSONObject) = derive(cfg,"pair").joinToString(""){"%02x".format(it)}
    /**
     * An explicit role from localCloud wins. Otherwise the device counts as cloud if any folder is
     * not received, so a peer with no folders registers as receiver.
     */
    private fun cloud(cfg: JSONObject): Boolean {
        SyncPeers.localCloud(cfg)?.let { return it }
        val folders = SyncFolders.list(cfg)
        return folders.any { !it.received }
    }
    @Volatile private var listening = false
    @Volatile var connected = false
        private set
    /**
     * Request ids that already raised a notification, so each id notifies at most once per
     * process.
     */
    private val notified = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Uses elapsedRealtime, so wall-clock changes do not shorten or stretch retry windows.
     */
    private val accessRetry = SyncPairAccessRetry { SystemClock.elapsedRealtime() }
    private val registrations = mutableMapOf<Pair<String,String>,Long>()
    private val revocationRetry = SyncRevocationRetry()
    private val flushingRevocations = AtomicBoolean(false)
    /**
     * Folder keys of manual requests still being sent. pendingRequests publishes copies of it, so
     * observers never see the live set.
     */
    private val requestsInProgress = mutableSetOf<SyncRunEligibility.Key>()
    val pendingRequests = MutableLiveData<Set<SyncRunEligibility.Key>>(emptySet())
    private fun publishPending() = pendingRequests.postValue(synchronized(requestsInProgress){requestsInProgress.toSet()})

    /**
     * Each peer is registered separately and its failure only logged, so one bad pair does not
     * block the others. Cancellation is rethrown so it still ends the caller.
     */
    @Synchronized private fun registerPairs(c: Context) {
        SyncPeers.views(DeviceSync.config(c))
            .filter { it.has("pairedHost") && !SyncUnpair.blocked(it) }
            .forEach {
                try {
                    registerPair(c,it,force=false)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    SyncDiagnostics.event("push.pair_registration_failed",mapOf("peer" to SyncDiagnostics.ref(SyncPeers.selected(it))),error)
                }
            }
    }
    /**
     * Caches successful registrations for 60 s. Registered at 10,000 ms, the entry expires at
     * 70,000 ms: a call at 50,000 is skipped, and at 70,000 the entry is pruned (<=) and sent
     * again. A role change forms a new key and registers at once, and force skips the cache
     * entirely.
     */
    @Synchronized private fun registerPair(c: Context, cfg: JSONObject, force: Boolean) {
        val key = pairId(cfg) to if (cloud(cfg)) "cloud" else "receiver"
        val now = SystemClock.elapsedRealtime()
        registrations.entries.removeAll { it.value <= now }
        if (!force && key in registrations) return
        api(c,"/pairs",JSONObject()
            .put("pairId",key.first)
            .put("role",key.second)
            .put("proof",SyncStore.encode(derive(cfg,"server-proof"))))
        // The cache entry is written only after api returns, so a failed registration is tried
        // again on the next call.
        registrations[key] = now + 60_000L
    }

    /**
     * The provider picks a fresh IV on each init, and it is stored in front of the ciphertext and
     * tag. The associated data binds the result to this request id and pair, so it will not
     * decrypt under another id.
     */
    fun encrypt(cfg: JSONObject, id: String, data: JSONObject): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE,SecretKeySpec(derive(cfg,"payload"),"AES"))
        cipher.updateAAD(SyncPushWire.associatedData(id,pairId(cfg)))
        return SyncStore.encode(cipher.iv + cipher.doFinal(data.toString().toByteArray()))
    }
    /**
     * Splits the stored bytes into nonce and ciphertext and checks a 128-bit tag. A wrong key, a
     * changed id or pair, or altered bytes make doFinal throw.
     */
    fun decrypt(cfg: JSONObject, id: String, value: String): JSONObject {
        val payload = SyncStore.decode(value)
        val sealed = SyncPushWire.readSealed(payload)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE,SecretKeySpec(derive(cfg,"payload"),"AES"),GCMParameterSpec(128,sealed.nonce))
        cipher.updateAAD(SyncPushWire.associatedData(id,pairId(cfg)))
        return JSONObject(String(cipher.doFinal(sealed.ciphertext)))
    }

    /**
     * The receipt is stored before any network call, so a pending server-side cleanup outlives
     * crashes and failed DELETEs and is picked up by later flushes.
     */
    internal fun removeCanonicalPair(c: Context, id: String) {
        DeviceSync.store.update {
            val receipts = it.optJSONObject("unpairServerCleanup") ?: JSONObject().also { rows -> it.put("unpairServerCleanup", rows) }
            receipts.put(id,true)
        }
        flushRevocations(c)
    }

    /**
     * Single-flight: if a flush is already running, the call returns at once without queuing
     * another pass, and receipts added meanwhile wait for the next call.
     */
    internal fun flushRevocations(c: Context) {
        if (!flushingRevocations.compareAndSet(false,true)) return
        io.execute {
            try {
                if (SyncUnpair.cleanupReceipts(DeviceSync.config(c)).isNotEmpty()) {
                    DeviceSync.store.update { SyncUnpair.recoverServerCleanup(it) }
                }
                val snapshot = DeviceSync.config(c)
                val currentDeviceId = deviceId(c)
                val receipts = snapshot.optJSONObject("unpairServerCleanup")
                val persistedIds = receipts?.keys()?.asSequence()?.toSet().orEmpty()
                // Drops retry timers for ids that no longer have a receipt, so the retry state
                // only tracks pending cleanups.
                revocationRetry.retain(persistedIds)
                for (id in persistedIds) {
                    if (SyncCleanupDenied.blocked(snapshot,id,currentDeviceId)) continue
                    if (!revocationRetry.due(id,SystemClock.elapsedRealtime())) continue
                    val result = runCatching {
                        // The receipt and any earlier denial record are removed only after the
                        // DELETE succeeds; any failure leaves both in place.
                        api(c,"/pairs/$id",null,authenticate=true,method="DELETE")
                        DeviceSync.store.update {
                            it.optJSONObject("unpairServerCleanup")?.remove(id)
                            it.optJSONObject("unpairServerCleanupDenied")?.remove(id)
                        }
                    }
                    when {
                        result.isSuccess -> {
                            revocationRetry.complete(id)
                        }
                        // A denial is recorded and its timer completed instead of backed off, so
                        // blocked() skips that id for this device from then on.
                        result.exceptionOrNull() is SyncCleanupDenied -> {
                            DeviceSync.store.update { SyncCleanupDenied.record(it,id,currentDeviceId,System.currentTimeMillis()) }
                            revocationRetry.complete(id)
                            SyncDiagnostics.event("push.cleanup_not_authorized",mapOf("pair" to SyncDiagnostics.ref(id),"reason" to "not_member"))
                        }
                        else -> {
                            // Other failures back off through revocationRetry, and due() holds the
                            // id until its next slot.
                            revocationRetry.failed(id,SystemClock.elapsedRealtime())
                            SyncDiagnostics.event("push.cleanup_deferred",mapOf("pair" to SyncDiagnostics.ref(id)),result.exceptionOrNull())
                        }
                    }
                }
            } finally {
                // Reset in finally, so an exception inside the pass does not lock out every later
                // flush.
                flushingRevocations.set(false)
            }
        }
    }

    internal fun removePair(c: Context, cfg: JSONObject) {
        // Fire-and-forget: no receipt is stored and every failure is swallowed, unlike
        // removeCanonicalPair.
        io.execute { runCatching { api(c, "/pairs/" + pairId(cfg), method = "DELETE") } }
    }
    /**
     * Manual run request. If any requested (peer, folder) key is already being sent, the whole
     * call is refused. Otherwise the keys are held until complete runs, which releases them,
     * republishes the pending set and calls done with null or an error message.
     */
    fun request(c: Context, peer: String, folderIds: List<String>, done: (String?) -> Unit) {
        val requested = folderIds.map { SyncRunEligibility.Key(peer, it) }
        synchronized(requestsInProgress) {
            if (requested.any(requestsInProgress::contains)) {
                main.post { done("Sync request is already connecting") }
                return
            }
            requestsInProgress.addAll(requested)
        }
        publishPending()
        val complete: (String?) -> Unit = { error ->
            synchronized(requestsInProgress) { requestsInProgress.removeAll(requested.toSet()) }
            publishPending()
            done(error)
        }
        SyncDiagnostics.event("manual.request_started",mapOf("peer" to SyncDiagnostics.ref(peer),"folders" to requested.size))
        val app = c.applicationContext
        io.execute {
            var failure: Throwable? = null
            try {
                DeviceSync.init(app)
                val cfg = DeviceSync.store.readPeerUi(peer)
                val folders = SyncFolders.list(cfg).associateBy { it.id }
                // Active runs are the queue's in-flight keys plus the folder of the current
                // activity, so a folder counts as busy whichever path started it.
                val active = SyncRunQueue.inFlight().toMutableSet()
                SyncActivity.current.takeIf { it.active && it.folderId.isNotBlank() }?.let {
                    active += SyncRunEligibility.Key(it.peerId,it.folderId)
                }
                // check throws IllegalStateException carrying this text, which the catch below
                // hands to done as the error.
                check(!SyncRunEligibility.alreadyRunning(peer,folderIds,active)) {"This folder sync is already running. Its progress is shown below."}
                val selected = SyncRunnableFolders.ids(cfg, folderIds, active, true)
                SyncDiagnostics.event("manual.mapping_eligibility",mapOf("peer" to SyncDiagnostics.ref(peer),"requested" to folderIds.size,"eligible" to selected.size,"roleKnown" to (SyncPeers.localCloud(cfg)!=null),"received" to folders.values.count {it.received},"enabled" to folders.values.count {it.enabled}))
                if (selected.isEmpty()) throw IllegalStateException(SyncRunnableFolders.unavailableMessage(cfg,folderIds))
                val peerInfo = cfg.getJSONObject("peer")
                val routes = selected.map { SyncTransport.folderRoute(app,peerInfo,folders.getValue(it)) }
                // Batches are built from every folder of the peer, but only the selected ids are
                // requested.
                val requests = SyncRunRequest.batches(folders.values.map { runRequestTarget(it) },selected)
                // A single batch with a local route runs directly instead of through the queued service.
                requests.singleOrNull()?.takeIf { SyncConnectionRoute.localRequestRoute(routes) != null }?.let {
                    // For a remote cloud batch, complete is handed to requestRemoteRun; the local
                    // branch reports success as soon as the queue has been started.
                    if (it.remoteCloud) DeviceSync.requestRemoteRun(app,peer,it.localIds.map { id -> runRequestTarget(folders.getValue(id)) },complete)
                    else {
                        SyncRunQueue.start(app, peer, it.localIds)
                        main.post { complete(null) }
                    }
                    // Leaves without reaching the final post, so complete is not called a second
                    // time.
                    return@execute
                }
                enqueueRunRequests(app,cfg,requests)
            } catch (error: Throwable) { failure = error }
            // A failure without a message becomes generic text; with no failure, done receives
            // null.
            main.post { complete(failure?.message ?: if (failure==null) null else "Sync request could not be sent") }
        }
    }
    /**
     * Each batch gets a fresh UUID used both as request id and as encryption associated data, with
     * the payload fields supplied as lambdas. The server ids come back in batch order. A failed
     * post throws, later batches are not sent, and the follow-up on main is not scheduled.
     */
    internal fun enqueueRunRequests(c: Context, cfg: JSONObject, batches: List<SyncRunRequest.Batch>): List<String> {
        ensureAccess(c)
        registerPairs(c)
        return batches.map {
            val id = UUID.randomUUID().toString()
            val payload = SyncPushWire.queuedRun(
                it,
                id,
                System.currentTimeMillis(),
                { deviceId(c) },
                { cfg.getJSONObject("peer").getString("deviceId") },
                { pairId(cfg) },
                { encrypt(cfg,id,JSONObject(it)) },
                { scope -> derive(cfg,scope).joinToString(""){"%02x".format(it)} }
            )
            api(c,"/requests",JSONObject(payload)).getString("id")
        }.also { main.post {
            if (DeviceSync.enabled(c)) runCatching {
                DeviceSync.start(c)
                SyncPairing.refresh(c,true)
                refresh(c)
            }
        } }
    }
    /**
     * Returns false instead of throwing: when not authorized or disabled, when push is off for the
     * peer, when no matching pending offer or acceptance exists, or when any step fails, which is
     * logged.
     */
    internal fun queueFolderControl(c: Context, peerId: String, folderId: String, acceptance: Boolean): Boolean {
        if (!authorized(c) || !DeviceSync.enabled(c)) return false
        return runCatching {
            val cfg = DeviceSync.store.readPeerUi(peerId)
            SyncUnpair.requireActive(cfg,peerId)
            if (!cfg.optBoolean("pushEnabled",true)) return false
            val runner = cfg.getJSONObject("peer").getString("deviceId")
            val payload = JSONObject().put("kind",FOLDER_CONTROL).put("to",runner).put("from",deviceId(c))
            if (!acceptance) {
                val offer = SyncFolderRequests.offers(cfg,false).let { rows ->
                    (0 until rows.length()).map { rows.getJSONObject(it) }.firstOrNull {
                        it.optString("id") == folderId && it.optString("status") == "pending"
                    }
                } ?: return false
                // The offer goes out without its sourcePath field.
                offer.remove("sourcePath")
                payload.put("offer",offer)
            } else {
                val confirmation = SyncFolderRequests.acceptance(cfg,folderId) ?: return false
                // Only the first reply is sent, and its destination id must match one of the
                // confirmation's destinations.
                val accepted = confirmation.replies.getJSONObject(0)
                val destinationId = accepted.getString("destination")
                val destination = (0 until confirmation.destinations.length()).map { confirmation.destinations.getJSONObject(it) }.firstOrNull { it.optString("id") == destinationId } ?: return false
                payload.put("reply",accepted).put("destination",JSONObject().put("id",destinationId).put("name",destination.optString("name")))
            }
            // Computed before created is added, so the same control message always gives the same
            // dedup value whatever its timestamp.
            val dedup = derive(cfg,"folder-control:$payload").joinToString(""){"%02x".format(it)}
            val id = UUID.randomUUID().toString()
            val encrypted = encrypt(cfg,id,payload.put("created",System.currentTimeMillis()))
            // Caps the encoded ciphertext at 32,768 characters before anything is registered or
            // posted.
            require(encrypted.length<=32_768) {"Folder request is too large for queued delivery"}
            registerPairs(c)
            api(c,"/requests",JSONObject().put("id",id).put("pairId",pairId(cfg)).put("runner",runner).put("payload",encrypted).put("dedup",dedup))
            SyncDiagnostics.event("folder.control_queued",mapOf("peer" to SyncDiagnostics.ref(peerId),"acceptance" to acceptance))
            true
        }.onFailure { error ->
            SyncDiagnostics.event("folder.control_queue_failed",mapOf("peer" to SyncDiagnostics.ref(peerId)),error)
        }.getOrDefault(false)
    }
    /**
     * Only the cloud role applies folder control. The message must be recent, addressed from the
     * peer's runner to this device, and be either an offer alone or a reply with its destination.
     * Anything else is marked failed on the server and dropped; a valid message is applied and
     * then marked complete.
     */
    private fun receiveFolderControl(c: Context, row: SyncInternetRunInboxRow, cfg: JSONObject, body: JSONObject) {
        if (row.role != "cloud") return
        val peer = SyncPeers.selected(cfg)
        val runner = cfg.getJSONObject("peer").getString("deviceId")
        val age = System.currentTimeMillis() - body.optLong("created")
        // Allows 60 s of clock skew into the future and five minutes of age: created six minutes
        // ago gives 360,000 > 300,000, which counts as stale.
        val current = age in -60_000..FOLDER_CONTROL_MAX_AGE
        val offer = body.optJSONObject("offer")
        val reply = body.optJSONObject("reply")
        val target = body.optJSONObject("destination")
        val validOffer = offer != null && reply == null && target == null &&
            offer.optString("pair") == peer && offer.optString("status") == "pending" &&
            offer.optString("tool").isBlank() && offer.optString("id").length in 1..100
        val validReply = offer == null && reply != null && target != null &&
            reply.optString("pair") == peer && reply.optString("status") == "accepted" &&
            target.optString("id").length in 1..100 &&
            reply.optString("destination") == target.optString("id")
        if (!current || body.optString("to") != deviceId(c) || body.optString("from") != runner || (!validOffer && !validReply)) {
            state(c,row.id,"failed")
            return
        }
        // Throws if the peer has been unpaired; the exception reaches drain's handler, which logs
        // it and leaves the row's server state unchanged.
        SyncUnpair.requireActive(DeviceSync.store.readPeerUi(peer),peer)
        if (validOffer) {
            val id = checkNotNull(offer).getString("id")
            val accepted = SyncFolderRequests.receive(
                c,
                JSONArray().put(offer),
                peerId = peer,
                queued = true
            ).optJSONObject(0)
            // Acceptance is delivered back only when receive accepted this offer at the same
            // revision.
            if (accepted?.optString("status") == "accepted" && accepted.optString("revision") == offer.optString("revision")) {
                SyncPairing.deliverFolderAcceptance(c,peer,id)
            }
        } else {
            SyncFolderRequests.replies(
                c,
                JSONArray().put(reply),
                JSONArray().put(target),
                peer,
                true
            )
        }
        state(c,row.id,"complete")
        SyncDiagnostics.event("folder.control_received",mapOf("peer" to SyncDiagnostics.ref(peer),"acceptance" to validReply))
    }
    /**
     * Bumped by each start and each stop; every loop, hint and lease captures it and stops once it
     * changes.
     */
    @Volatile private var generation = 0
    /**
     * Held so that stop() can disconnect the live stream and unblock the thread waiting in
     * readLine.
     */
    @Volatile private var stream: HttpURLConnection? = null
    fun start(c: Context, force: Boolean = false) {
        // Refuses when already listening, disabled, unauthorized or push is off. Setting listening
        // before the thread starts makes a second start return at once.
        if (listening || !DeviceSync.enabled(c) || !authorized(c) || !DeviceSync.settings(c).optBoolean("pushEnabled",true)) return
        // force bypasses only the AccessRequired backoff; the other checks still apply.
        if (!force && SystemClock.elapsedRealtime() < accessRetryAt) return
        listening = true
        val token = ++generation
        val app = c.applicationContext as Application
        pushContext = app
        io.execute { listenLoop(app,token) }
    }

    /**
     * Each pass re-checks access, refreshes registrations and drains the backlog before opening
     * the stream, so requests queued while disconnected are handled first. It then reads event
     * lines until the stream ends, and sleeps before the next pass.
     */
    private fun listenLoop(app: Context, token: Int) { var delay = SyncRetry.delay(app)
        while (listening && generation == token) {
            try { ensureAccess(app); registerPairs(app); drain(app)
                val conn = URL("$BASE/events").openConnection() as HttpURLConnection
                stream = conn
                try {
                    conn.instanceFollowRedirects = false; conn.connectTimeout = 10_000; conn.readTimeout = 65_000
                    conn.setRequestProperty("Authorization","Bearer "+DeviceSync.config(app).optString("pushToken"))
                    val status = conn.responseCode
                    if (status != HttpURLConnection.HTTP_OK) SyncDiagnostics.event("push.http_rejected",SyncHttpDiagnostics.fields("/events",status,"GET"))
                    if (status != HttpURLConnection.HTTP_OK) throw IllegalStateException("Push stream unavailable")
                    connected = true
                    conn.inputStream.bufferedReader().use { input ->
                        val reader = SyncResponseReader.EventLines(input)
                        var line: String? = null
                        // Each event is handled inside runCatching, so one bad line does not drop
                        // the connection.
                        while (listening && generation == token && reader.readLine().also { line = it } != null) runCatching { handleEvent(app,line!!) }
                    }
                } catch (error: Throwable) {
                    connected = false
                    conn.disconnect()
                    // Compared by identity so a newer loop's stream, set after a restart, is not
                    // cleared by this one.
                    if (stream === conn) stream = null
                    throw error
                }
                connected = false
                conn.disconnect()
                if (stream === conn) stream = null
                // A clean end of stream still waits the retry delay before reconnecting.
                delay = SyncRetry.delay(app)
            } catch (error: Throwable) {
                if (error is AccessRequired) {
                    // Backs off 300,000 ms, which start honors unless it is forced.
                    accessRetryAt = SystemClock.elapsedRealtime() + 5*60*1000
                    SyncDiagnostics.event("push.access_required",mapOf("dev" to BuildConfig.DEBUG,"retryAfterMs" to 5*60*1000),error)
                    // Only the loop's own generation clears the flags; if a newer start has taken
                    // over, its state is left alone.
                    if (generation == token) { listening = false; connected = false }
                    return
                }
                if (listening) SyncDiagnostics.event("push.reconnect_wait",mapOf("delayMs" to delay),error)
                delay = SyncRetry.delay(app)
            }
            if (listening && generation == token) try { Thread.sleep(delay) } catch (interrupted: InterruptedException) {
                // Woken early; the loop condition decides whether to reconnect.
            }
        }
    }
    /**
     * Presence snapshots and presence or control messages go to presence. Any other message,
     * including one whose payload does not parse, triggers a drain; other event types are ignored.
     */
    private fun handleEvent(app: Context, data: String) {
        val event = JSONObject(data)
        if (event.optString("event") == "presence-snapshot") {
            val devices = event.getJSONArray("devices")
            for (i in 0 until devices.length()) presence(app,devices.getJSONObject(i))
        }
        else if (event.optString("event") == "message") {
            val message = runCatching { JSONObject(event.optString("message")) }.getOrNull()
            if (message?.optString("type") == "presence" || message?.optString("type") == "control") presence(app,message)
            else drain(app)
        }
    }
    private fun presence(c: Context, value: JSONObject) {
        val deviceId = value.optString("deviceId")
        // Finds the peer whose device id matches; presence from unknown devices is ignored.
        val peer = SyncPeers.views(DeviceSync.config(c)).firstOrNull { it.optJSONObject("peer")?.optString("deviceId") == deviceId } ?: return
        val selected = SyncPeers.selected(peer)
        SyncDiagnostics.event("connection.server_presence",mapOf("peer" to SyncDiagnostics.ref(selected),"online" to value.optBoolean("online")))
        SyncPairing.presenceHint(c,selected,value.optString("type")=="control")
    }
    fun stop() {
        main.removeCallbacks(controlHint)
        SyncPairRelay.stop()
        // Bumping generation invalidates loops, hints and lease checks, and disconnecting the
        // stream unblocks a pending read.
        connected = false; listening = false; generation++; stream?.disconnect(); stream = null
    }

    private fun state(c: Context, id: String, value: String) { api(c,"/requests/$id/state",JSONObject().put("status",value)) }
    /**
     * Runs only while listening and authorized; failures are swallowed, and drain itself skips
     * overlapping calls.
     */
    fun refresh(c: Context) { if (listening && authorized(c)) io.execute { runCatching { drain(c) } } }
    /**
     * The run lease currently held; drain starts nothing new while it is set, so at most one
     * queued run is active.
     */
    @Volatile private var activeRequest: SyncRequestLease? = null

    private val draining = AtomicBoolean(false)
    private val retryAfter = ConcurrentHashMap<String, Long>()
    /**
     * Single-flight over the shared flag. It fetches pending requests, skips rows that do not
     * match an active peer, do not decrypt or fail to parse, applies folder control, and starts at
     * most one run before returning.
     */
    private fun drain(c: Context) { if (SyncService.backgroundRestricted || !DeviceSync.enabled(c) || !draining.compareAndSet(false,true)) return
        val token = generation
        try {
            runCatching { SyncUnpair.receiveMail(c) }.onFailure { SyncDiagnostics.event("unpair.inbox_deferred",error=it) }
            SyncP2P.receive(c)
            val cutoff = SystemClock.elapsedRealtime()
            retryAfter.entries.removeIf { it.value <= cutoff }
            val requests = api(c, "/requests").getJSONArray("requests")
            val peers = SyncPeers.views(DeviceSync.config(c))
            for (i in 0 until requests.length()) {
            val row = requests.optJSONObject(i)?.let {
                SyncInternetRunInboxRow.read { key -> when (val value = it.opt(key)) { is String -> value; else -> null } }
            } ?: continue
            val peer = row.pairedPeer(peers, ::pairId) ?: continue
            if (SyncUnpair.blocked(peer)) continue
            val now = System.currentTimeMillis()
            val raw = runCatching { decrypt(peer,row.id,row.payload) }.getOrNull() ?: continue
            if (raw.optString("kind") == FOLDER_CONTROL) { runCatching { receiveFolderControl(c,row,peer,raw) }.onFailure { SyncDiagnostics.event("folder.control_receive_failed",error=it) }; continue }
            // A folders array outside 1..1000 entries fails the require inside the reader lambda.
            val run = SyncInternetRunRequest.readOrSkip(now) { raw.getJSONArray("folders").let { folders -> require(folders.length() in 1..1000); mapOf("folders" to List(folders.length(),folders::get), "created" to raw.opt("created")) } } ?: continue
            val peerId = SyncPeers.selected(peer)
            // The notification is raised once per request id for recent requests while no transfer
            // is running, even when this device will not run the request.
            if (notified.add(row.id) && run.recentlyRequested(now) && !DeviceSync.isTransferring) notify(c, row.id, peer.getJSONObject("peer").optString("name", "Paired device"))
            val enabled = SyncPeerControl.enabled(peer)
            // A run is started only on the cloud role, for an enabled peer, with no active lease
            // or transfer and no local retry deadline still pending for this row.
            if (row.role != "cloud" || !enabled || activeRequest != null || DeviceSync.isTransferring || SyncRunQueue.active || (retryAfter[row.id] ?: 0L) > SystemClock.elapsedRealtime()) continue
            val admitted = run.admission(pairId(peer), internetPolicies(c,peer,run.folders)) ?: continue
            val lease = SyncRequestLease(row.id).apply { activeRequest = this }
            runCatching {
                check(listening && generation == token) { "Sync stopped" }
                // The start callback runs under the lease lock. It confirms the lease and
                // generation are still current, re-reads the peer and revalidates the admitted
                // folders, marks the request running on the server and acknowledges the lease,
                // then begins renewal.
                SyncRunQueue.startInternet(c,peerId,admitted.folders,{ synchronized(lease) {
                    check(lease.isOpen && listening && generation == token) { "Sync stopped" }
                    DeviceSync.guard()
                    val currentPeer = DeviceSync.store.readPeerUi(peerId)
                    admitted.revalidate(pairId(currentPeer), internetPolicies(c,currentPeer,admitted.folders))
                    state(c, lease.id, "running"); lease.acknowledge()
                    SyncDiagnostics.event("push.run_acknowledged",mapOf("request" to SyncDiagnostics.ref(lease.id),"peer" to SyncDiagnostics.ref(peerId),"folders" to admitted.folders.size))
                }; renewRequest(c,lease) }, { outcome ->
                    io.execute { finishRequest(c, lease, outcome) }
                }, admitted)
            }.onFailure {
                SyncDiagnostics.event("push.run_failed",error=it)
                // A failure before or during start settles the lease as unsuccessful on an io
                // thread, with the error text as detail.
                io.execute { finishRequest(c, lease, SyncRunQueue.Outcome(false, it.message.orEmpty())) }
            }
            // Other rows wait for a later drain, which finishRequest schedules through refresh.
            return
            }
        } finally { draining.set(false) }
    }

    /**
     * Maps each runnable, non-received folder to its transfer policy, so received folders never
     * appear in an internet run.
     */
    private fun internetPolicies(c: Context, cfg: JSONObject, ids: List<String>) = SyncRunnableFolders.ids(cfg,ids).toSet().let { enabled ->
        SyncFolders.list(cfg).filter { !it.received && it.id in enabled }
            .associate { it.id to transferPolicy(it,c,cfg) }
    }
    /**
     * Re-sends "running" every 45 s while this lease is active and acknowledged. The check and the
     * send share the lease lock with finishRequest, so renewal cannot overlap settlement, and once
     * the lease is gone the chain stops.
     */
    private fun renewRequest(c: Context, lease: SyncRequestLease) { main.postDelayed({
        io.execute {
            synchronized(lease) {
                if (activeRequest !== lease || !lease.acknowledged) return@execute
                runCatching { state(c,lease.id,"running") }
            }
            renewRequest(c,lease)
        }
    }, 45_000) }

    /**
     * finish returns null for a lease that is already settled, which makes repeat outcomes
     * harmless. Local retries add 0–999 ms taken from the id hash, so a hash of 123,456,789 adds
     * 789 ms, and drain skips the row until that deadline passes.
     */
    private fun finishRequest(c: Context, lease: SyncRequestLease, outcome: SyncRunQueue.Outcome) { synchronized(lease) {
        val settlement = lease.finish(outcome.success,outcome.stopped,outcome.detail) ?: return
        val delay = if (settlement.retryLocally) SyncRetry.delay(c)+(lease.id.hashCode() and Int.MAX_VALUE)%1_000 else 0L
        if (delay > 0L) retryAfter[lease.id] = SystemClock.elapsedRealtime() + delay else retryAfter.remove(lease.id)
        settlement.serverStatus?.let { status -> runCatching { state(c, lease.id, status) }
            .onSuccess { SyncDiagnostics.event("push.run_settled",mapOf("request" to SyncDiagnostics.ref(lease.id),"status" to status)) }
            .onFailure { SyncDiagnostics.event("push.run_settlement_failed",mapOf("request" to SyncDiagnostics.ref(lease.id),"status" to status),it) }
        }
        // Released only if this lease is still the active one, and then the next drain is
        // scheduled after the same delay.
        if (activeRequest === lease) activeRequest = null
        main.postDelayed({ refresh(c) }, delay)
    } }
    private fun notify(c: Context, id: String, peer: String) {
        if (SyncPreferences.hidden(c)) return
        AppNotifications.register(c)
        // The request code comes from the request id, so each request gets its own PendingIntent
        // and notification id.
        val pending = PendingIntent.getActivity(c,id.hashCode(),Intent(c,
            MainActivity::class.java).putExtra("showDeviceSync",true).putExtra("sync.page","Sync"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(c, "sync_folder_requests")
            .setSmallIcon(R.drawable.ic_move).setContentTitle("Sync requested")
            .setContentText("$peer wants to sync. Open obvoTo to review.").setContentIntent(pending)
            .setAutoCancel(true).setTimeoutAfter(15_000).build()
        runCatching { AppNotifications.post(c,id.hashCode(),notification) }
        // For 15 s, the same span as the notification's timeout, an observer cancels the
        // notification once a run becomes active in a state different from the one seen when it
        // was posted.
        main.post {
            val initial = SyncActivity.current
            val observer = object : Observer<SyncActivity.State> {
                override fun onChanged(value: SyncActivity.State) {
                    // A run starting after the request makes the notification obsolete.
                    if (value != initial && value.active) NotificationManagerCompat.from(c).cancel(id.hashCode())
                }
            }.also { SyncActivity.state.observeForever(it) }
            main.postDelayed({ SyncActivity.state.removeObserver(observer) },15_000)
        }
        main.post { DuplicateScanCompletion.syncRequested("$peer · queued sync request") }
    }
}
