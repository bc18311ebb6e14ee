/*
 * Manages shared-folder pairing with a paired device, in both directions. Outgoing offers live
 * under "folderOffers" in the per-peer config; queue and resend write them, and offers serializes
 * them for the peer. Incoming offers are merged into "folderRequests" by receive inside a single
 * DeviceSync.store.updatePeer call. After that merge, trusted requests are auto-approved, the rest
 * raise notifications, and replies are returned to the peer. accept, acceptEdit and the
 * auto-approval path bind a request to a local folder through map, and replies applies the peer's
 * answers. Accepted folders are then run through flushAccepted, runAccepted and maybeAutoRun,
 * which all queue onto one single-thread worker and post UI work and delayed retries to the main
 * looper.
 */
package app.iso.gk.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.iso.gk.R
import app.iso.gk.notes.ToolSyncData
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ObvoToStorage
import app.iso.gk.utils.ProfileSecurity
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton, so the executor, handler, retry set and flush flag below are shared by
 * every caller and every peer.
 */
object SyncFolderRequests {
    /**
     * Handler on the main looper: notices and toasts are posted here, and every read or write of
     * scheduled happens inside a post on it, so that set needs no lock.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Peer ids that already have a delayed auto-run posted. scheduleAuto uses this set to keep at
     * most one pending delayed retry per peer.
     */
    private val scheduled = mutableSetOf<String>()
    /**
     * One worker thread, so flush, runAccepted and maybeAutoRun tasks run one after another, in
     * the order they were queued, and never overlap each other.
     */
    private val noticeWorker = Executors.newSingleThreadExecutor()
    /**
     * True from the moment a flush is accepted until its worker task finishes in the finally
     * block; a second flushAccepted call made while it is set returns without queueing anything.
     */
    private val flushingNotices = AtomicBoolean(false)
    /**
     * Used by receive as the directory that default offers are mapped into when no other directory
     * is passed.
     */
    fun defaultFolder() = ObvoToStorage.syncFolder()

    /** Offers a local folder to the paired device; it stays pending until the other side accepts it. */
    fun queue(c: Context, id: String, isDefault: Boolean) {
        // The folder id is logged through SyncDiagnostics.ref rather than as the raw id.
        SyncDiagnostics.event("folder.offer", mapOf("folder" to SyncDiagnostics.ref(id), "default" to isDefault))
        // first throws when id is not among the listed folders. Writing the offer with put
        // replaces any earlier offer for this id as a whole, so re-queuing resets status to
        // pending and drops an earlier revision or retryToken.
        DeviceSync.configure(c) { cfg ->
            val folder = SyncFolders.list(cfg).first { it.id == id }
            // A folder received from the peer cannot be offered back; check throws
            // IllegalStateException with this message.
            check(!folder.received) { "The Cloud device manages shared folders" }
            val offers = cfg.optJSONObject("folderOffers") ?: JSONObject()
            // The offer is bound to the current peer id through "pair", and "auto" always mirrors
            // isDefault.
            offers.put(id, JSONObject().put("id", id).put("name", folder.name).put("default", isDefault)
                .put("pair", cfg.getJSONObject("peer").getString("id")).put("status", "pending")
                .put("auto", isDefault))
            cfg.put("folderOffers", offers)
        }
        // The offer is stored before sync is started and pairing is refreshed, so both see the new
        // pending entry.
        DeviceSync.start(c)
        SyncPairing.refresh(c, true)
    }

    /** Retries a pending offer of a local folder by giving it a new retry token. */
    fun resend(c: Context, peerId: String, folderId: String) {
        // All checks run before the token is written, so any failing check throws before the offer
        // changes.
        DeviceSync.store.updatePeer(peerId) { cfg ->
            check(!SyncUnpair.blocked(cfg, peerId)) { "This device is being unpaired" }
            // The folder must still exist and be a local one, not one received from the peer.
            check(SyncFolders.list(cfg).any { it.id == folderId && !it.received }) {
                "Only the Cloud can resend this request"
            }
            val offer = cfg.optJSONObject("folderOffers")?.optJSONObject(folderId)
                ?: error("No folder request to resend")
            // Only an offer still awaiting acceptance can be resent; accepted, declined or removed
            // offers throw.
            check(offer.optString("status") == "pending") { "This request is no longer awaiting acceptance" }
            // A fresh random token on each resend. On the receiving side, receive stores it when
            // the inbox update reports retryChanged.
            offer.put("retryToken", UUID.randomUUID().toString())
        }
        SyncDiagnostics.event(
            "folder.offer_retry",
            mapOf("peer" to SyncDiagnostics.ref(peerId), "folder" to SyncDiagnostics.ref(folderId)),
        )
        DeviceSync.start(c)
        SyncPairing.notifyChanged()
        // Delivery runs after sync is started and listeners are notified, so the resent offer goes
        // out with the updated config.
        SyncPairing.deliverFolderOffer(c, peerId, folderId)
    }

    /** Builds the folder offers for the selected peer; removed or missing folders are listed last as removals. */
    fun offers(
        cfg: JSONObject,
        includeTools: Boolean = true,
    ): JSONArray {
        // With no stored offers or no peer object, the result is an empty array rather than an
        // error.
        val stored = cfg.optJSONObject("folderOffers") ?: return JSONArray()
        val peer = cfg.optJSONObject("peer")?.optString("id") ?: return JSONArray()
        // order maps each folder id to its index in the local list; for folders [a, b, c], b maps
        // to 1.
        val folders = SyncFolders.list(cfg); val byId = folders.associateBy { it.id }
        // revision is 0 when "folderOrderRevision" is absent, because optLong defaults to 0.
        val order = folders.mapIndexed { index, folder -> folder.id to index }.toMap(); val revision = cfg.optLong("folderOrderRevision")
        // Transport fallback chain: "defaultTransport", then the legacy "transport" key, then
        // "WIFI".
        val defaultTransport = cfg.optString("defaultTransport", cfg.optString("transport", "WIFI"))
        // Removals are gathered separately so they can be appended after every live offer.
        val result = JSONArray(); val removals = mutableListOf<Map<String, Any?>>()
        val keys = stored.keys()
        while (keys.hasNext()) {
            // Offers stored for a different peer are skipped entirely.
            val key = keys.next(); val offer = stored.getJSONObject(key); if (offer.optString("pair") != peer) continue
            // The stored "id" wins, but the map key is used when the id is missing or blank.
            val id = offer.optString("id", key).ifBlank { key }
            val folder = byId[id]
            // A folder deleted locally, or an offer marked removed, becomes a removal entry for
            // this peer.
            if (folder == null || offer.optString("status") == "removed") {
                removals += SyncFolderWire.removed(id, peer)
            } else if (!folder.received && !SyncFolderCloud.pending(cfg, id)) {
                // With includeTools false, tool folders are left out; folders without a tool are
                // always included.
                if (includeTools || folder.tool.isBlank()) {
                    // A folder's own connection overrides the default transport. The wire carries
                    // the name of whatever SyncTransport.available returns for it.
                    val transport = folder.connection.ifBlank { defaultTransport }
                    result.put(JSONObject(
                        SyncFolderWire.Offer(id, peer, folder.name, folder.mode, SyncTransport.available(transport).name,
                            SyncOptionsJson.effective(cfg, folder), offer.optString("status", "pending"),
                            offer.optBoolean("default"), offer.optBoolean("auto"),
                            offer.takeIf { it.has("revision") }?.optString("revision"),
                            offer.takeIf { it.has("requestedDestination") }?.optString("requestedDestination"),
                            offer.takeIf { it.has("retryToken") }?.optString("retryToken"),
                            folder.path, folder.tool).fields())
                        // The folder's position in the local order travels with the offer.
                        .put("folderOrderPosition", order.getValue(id)).put("folderOrderRevision", revision))
                }
            }
        }
        // Removals go last, after all live offers.
        removals.forEach { result.put(JSONObject(it)) }
        return result
    }

    /**
     * Lists requests of the selected peer that are still pending. With no peer object, peer is
     * null; optString returns a String, which never equals null, so the list is empty.
     */
    fun pending(cfg: JSONObject): List<JSONObject> {
        val requests = cfg.optJSONObject("folderRequests") ?: return emptyList()
        val peer = cfg.optJSONObject("peer")?.optString("id")
        return requests.keys().asSequence().map(requests::getJSONObject)
            .filter { it.optString("pair") == peer && it.optString("status") == "pending" }.toList()
    }

    /** Records folder offers from the paired device and returns the replies for the offers it holds requests for. */
    internal fun receive(
        c: Context,
        offers: JSONArray,
        defaultDirectory: File = defaultFolder(),
        peerId: String = SyncPeers.selected(DeviceSync.config(c)),
        queued: Boolean = false,
    ): JSONArray {
        // Logging happens only when the batch is non-empty, and the peer is logged through ref.
        if (offers.length() > 0) SyncDiagnostics.event("folder.offers_received", mapOf("count" to offers.length(), "peer" to SyncDiagnostics.ref(peerId)))
        // defaults collects requests to notify after the store update; changed triggers a sync
        // schedule; removedPairing triggers the removal notice.
        val defaults = mutableListOf<JSONObject>(); var changed = false; var removedPairing = false
        // Every merge below happens inside one updatePeer call on this peer's config.
        DeviceSync.store.updatePeer(peerId) { cfg ->
            val pair = cfg.getJSONObject("peer").getString("id"); val requests = cfg.optJSONObject("folderRequests") ?: JSONObject().also { cfg.put("folderRequests", it) }
            // Queued batches require an active pairing and throw otherwise; live batches skip this
            // check.
            if (queued) SyncUnpair.requireActive(cfg, peerId)
            // Remote ids superseded through "folderCloudEpochs" are ignored both here and when
            // replies are built.
            val blockedSources = supersededSources(cfg)
            val advertisedOrder = mutableMapOf<String, SyncFolderOrder.Entry>()
            for (i in 0 until offers.length()) {
                val offer = offers.getJSONObject(i)
                // An id outside 1..100 characters throws IllegalArgumentException, which ends
                // processing of the rest of the batch.
                val id = offer.getString("id"); require(id.length in 1..100)
                // A queued batch only creates new requests: an id that already has a request is
                // skipped.
                if (id in blockedSources || (queued && requests.has(id))) continue
                // Removal offers go to SyncFolderRemoval; changed and removedPairing are set only
                // when it reports that something was removed.
                if (offer.optString("status") == "removed") {
                    if (SyncFolderRemoval.receive(cfg, offer)) {
                        changed = true; removedPairing = true
                    }
                    continue
                }
                // Missing position or revision values become -1 in the advertised order entry.
                advertisedOrder[id] = SyncFolderOrder.Entry(offer.optLong("folderOrderPosition", -1), offer.optLong("folderOrderRevision", -1))
                val tool = offer.optString("tool")
                // A tool offer must name one of ToolSyncData.kinds; anything else throws.
                require(tool.isBlank() || tool in ToolSyncData.kinds)
                val stored = requests.optJSONObject(id)
                // A stored record only counts as existing when it belongs to the same pair. A
                // record with the same id but another pair is replaced by a new request below.
                val existingRequest = stored != null && stored.optString("pair") == pair
                val existing = stored?.takeIf { existingRequest }?.let {
                    SyncFolderOfferInbox.Existing(reviewPolicy(it), it.optString("status"),
                        it.optString("retryToken"))
                }
                // SyncFolderOfferInbox decides the resulting status and whether the offer opens a
                // review, changes the retry token, keeps the approved copy or notifies.
                val offerUpdate = SyncFolderOfferInbox.update(existing, inboxOffer(offer))
                // An offer whose update status is "removed" leaves the request untouched.
                if (offerUpdate.status == "removed") continue
                // checkNotNull throws if keepApproved is reported with no stored request. The copy
                // drops its own "previous", so snapshots never nest more than one level.
                if (offerUpdate.keepApproved) {
                    // Keeps a copy of the approved request so it survives until the new offer is accepted.
                    val approved = checkNotNull(stored)
                    val previous = JSONObject(approved.toString()).apply { remove("previous") }
                    approved.put("previous", previous)
                }
                // A new request starts as pending with its name cut to 160 characters, is stored
                // under its id, and sets changed.
                val request = stored?.takeIf { existingRequest } ?: JSONObject().put("id", id).put("pair", pair)
                    .put("name", offer.optString("name", "Folder").take(160)).put("default", offer.optBoolean("default"))
                    .put("status", "pending").also { created ->
                        created.put("tool", tool)
                        requests.put(id, created); changed = true
                        // A default offer is mapped straight into the default folder when files may be written.
                        if (created.optBoolean("default") && !SyncOptionsJson.read(offer.optJSONObject("options")).permanent && FileAccessPrompt.hasRequiredAccess(c)) {
                            runCatching {
                                check(defaultDirectory.isDirectory || defaultDirectory.mkdirs())
                                map(cfg, created, defaultDirectory.path)
                            }.onFailure { error -> created.put("detail", error.message ?: "Choose a destination") }
                        }
                    }
                // sourcePath is copied only when it is absolute and at most 4096 characters long.
                offer.optString("sourcePath").takeIf { it.startsWith('/') && it.length <= 4096 }?.let { source -> if (request.optString("sourcePath") != source) { request.put("sourcePath", source); changed = true } }
                // The name is normalized by SyncFolderReplyState.safeName with the fallback
                // "Folder", and this result replaces the truncated name set at creation.
                val safeName = SyncFolderReplyState.safeName(offer.optString("name", "Folder"), "Folder")
                if (request.optString("name") != safeName) { request.put("name", safeName); changed = true }
                if (offer.has("revision") && request.optString("revision") != offer.optString("revision")) { request.put("revision", offer.optString("revision")); changed = true }
                // requestedDestination is copied without setting changed.
                if (offer.has("requestedDestination")) request.put("requestedDestination", offer.optString("requestedDestination"))
                // The review status from the inbox update is applied only to requests that already
                // existed.
                if (existingRequest && offerUpdate.opensReview) {
                    request.put("status", offerUpdate.status); changed = true
                }
                // connection is taken only when it names a SyncTransport.Mode entry and differs
                // from the stored value.
                if (offer.has("connection") && SyncTransport.Mode.entries.any { it.name == offer.optString("connection") } && request.optString("connection") != offer.optString("connection")) {
                    request.put("connection", offer.getString("connection")); changed = true
                }
                if (offer.has("mode")) {
                    val mode = offer.getString("mode")
                    // An unknown mode throws IllegalArgumentException with this message.
                    require(SyncPlan.Mode.entries.any { it.name == mode }) { "Unsupported sync mode" }
                    // Options are compared after parsing, so JSON that differs only in form but
                    // parses to equal options is not a change.
                    val optionsChanged = SyncOptionsJson.read(request.optJSONObject("options")) != SyncOptionsJson.read(offer.optJSONObject("options"))
                    if (request.optString("mode") != mode || request.optBoolean("deleteSync") != offer.optBoolean("deleteSync")) { request.put("mode", mode).put("deleteSync", offer.optBoolean("deleteSync")); changed = true }
                    if (optionsChanged) { request.put("options", SyncOptionsJson.read(offer.optJSONObject("options")).json()); changed = true }
                }
                if (offerUpdate.retryChanged) { request.put("retryToken", offer.optString("retryToken")); changed = true }
                // Only requests that are still pending are notified; for example, a default
                // request that was auto-mapped above is already accepted and is skipped.
                if (offerUpdate.notify && request.optString("status") == "pending") defaults += request
                // An accepted request whose local folder is gone is marked removed.
                if (request.optString("status") == "accepted") {
                    val liveReceiver = SyncFolders.list(cfg).any { it.id == request.optString("destination") }
                    if (!liveReceiver) request.put("status", "removed")
                }
            }
            cfg.put("folderRequests", requests)
            // Folder order is applied once, after every offer has been merged.
            if (applyCloudOrder(cfg, advertisedOrder)) changed = true
        }
        // The notice is shown after the store update has finished.
        if (removedPairing) {
            DuplicateScanCompletion.success(
                "The paired device removed a folder pair. Your files are retained.",
                "Folder pair removed",
            )
        }
        // Auto-approval runs after the store update, so it reads the merged requests.
        autoApprovePending(c, peerId)
        val currentRequests = DeviceSync.store.readPeerUi(peerId).optJSONObject("folderRequests")
        // Requests are de-duplicated by id and rechecked against a fresh read, so requests that
        // auto-approval accepted get no notification.
        defaults.distinctBy { it.getString("id") }
            .filter { currentRequests?.optJSONObject(it.getString("id"))?.optString("status") == "pending" }
            .forEach { notification(c, it, peerId) }
        // Replies are built from a fresh read taken after auto-approval. One reply is produced per
        // offered id that has a request and is not superseded, in the order of the offers.
        if (changed) { SyncSchedule.sync(c); SyncPairing.notifyChanged() }; val latest = DeviceSync.store.readPeerUi(peerId); val durable = latest.optJSONObject("folderRequests") ?: JSONObject(); val blocked = supersededSources(latest)
        return JSONArray((0 until offers.length()).mapNotNull { index ->
            val id = offers.getJSONObject(index).getString("id")
            durable.optJSONObject(id)?.takeUnless { id in blocked }?.let { reply ->
                JSONObject(SyncFolderWire.reply { key ->
                    if (key == "options") reply.optJSONObject(key)?.let { SyncOptionsJson.read(it).saved() } else reply.opt(key).takeIf { it != JSONObject.NULL }
                })
            }
        })
    }

    /**
     * Reorders received folders to follow the peer's advertised order, and returns true only when
     * the folder list actually changed.
     */
    private fun applyCloudOrder(
        cfg: JSONObject,
        advertised: Map<String, SyncFolderOrder.Entry>,
    ): Boolean {
        // Uses the selected peer of cfg, which is the peer passed to updatePeer by both receive
        // and replies.
        val peer = SyncPeers.selected(cfg)
        val requests = cfg.optJSONObject("folderRequests") ?: return false
        val folders = SyncFolders.list(cfg)
        // The lambda maps a folder to its remote id only when it is a received folder with an
        // accepted request from this peer pointing at it; every other folder maps to null.
        val update = SyncFolderOrder.apply(
            folders,
            cfg.optLong("receivedFolderOrderRevision", -1),
            advertised,
        ) { folder ->
            val id = folder.remoteId
            val request = requests.optJSONObject(id)
            id.takeIf {
                folder.received && request != null &&
                    request.optString("pair") == peer &&
                    request.optString("status") == "accepted" &&
                    request.optString("destination") == folder.id
            }
        } ?: return false
        // The received revision is stored whenever SyncFolderOrder returns an update, even when
        // the rows end up unchanged.
        cfg.put("receivedFolderOrderRevision", update.revision)
        // Comparing the folder lists avoids rewriting the config when the order is unchanged.
        if (folders == update.rows) return false
        SyncFolders.reorder(cfg, update.rows)
        return true
    }

    /** Builds the acceptance reply for an accepted request of the selected peer. */
    internal fun acceptance(cfg: JSONObject, requestId: String): SyncFolderControl.Acceptance<JSONArray>? {
        // Yields null unless the request exists, is accepted, belongs to the selected peer and is
        // not superseded.
        val requests = cfg.optJSONObject("folderRequests") ?: return null
        val request = requests.optJSONObject(requestId) ?: return null
        if (request.optString("status") != "accepted") return null
        if (request.optString("pair") != SyncPeers.selected(cfg) || requestId in supersededSources(cfg)) return null
        val reply = JSONObject(SyncFolderWire.reply { field ->
            if (field == "options") request.optJSONObject(field)?.let { SyncOptionsJson.read(it).saved() } else request.opt(field).takeIf { it != JSONObject.NULL }
        })
        // The single reply is paired with the exported folder list for the acceptance message.
        return SyncFolderControl.Acceptance(JSONArray().put(reply), SyncFolders.exported(cfg))
    }

    /**
     * Each folder is checked against its stored epoch, keyed by folder id, and the remote ids that
     * SyncFolderOfferInbox.supersededSource returns are collected.
     */
    private fun supersededSources(cfg: JSONObject): Set<String> {
        val epochs = cfg.optJSONObject("folderCloudEpochs") ?: return emptySet()
        return SyncFolders.list(cfg).mapNotNullTo(mutableSetOf()) {
            SyncFolderOfferInbox.supersededSource(it.remoteId, it.received, epochs.optString(it.id))
        }
    }

    /** Accepts pending requests whose destination is a trusted received folder, when the trust check allows it. */
    private fun autoApprovePending(c: Context, peerId: String) {
        // This first read only chooses candidates; each one is re-checked inside
        // acceptFolderMapping.
        val trusted = DeviceSync.store.readPeerUi(peerId)
        // Auto-approval needs a "pairedHost" entry and a pairing that is not being unpaired.
        if (!trusted.has("pairedHost") || SyncUnpair.blocked(trusted, peerId)) return
        // Only received folders flagged trustedCloud can take requests without a prompt.
        val trustedReceivers = SyncFolders.list(trusted).filter { it.trustedCloud && it.received }.map { it.id }.toSet()
        // Candidates are pending requests whose destination already points at a trusted receiver.
        pending(trusted).filter { it.optString("destination") in trustedReceivers }.forEach { request ->
            runCatching {
                DeviceSync.acceptFolderMapping(c, peerId) {
                    // The request is read again from the config handed to the mapping, since its
                    // status may have changed after the first read.
                    val current = it.getJSONObject("folderRequests").getJSONObject(request.getString("id"))
                    check(current.optString("status") == "pending")
                    val receiver = SyncFolders.list(it).firstOrNull { row -> row.id == current.optString("destination") }
                        ?: error("Choose a destination before trusting this folder")
                    // The trust check is also told whether the receiving folder is running right
                    // now.
                    check(SyncFolderTrust.allows(it, current, receiver, DeviceSync.folderRunning(peerId, receiver.id))) {
                        "Review this folder change manually"
                    }
                    // map marks the request accepted before the directory check; if the directory
                    // cannot be created, the check throws.
                    val destination = File(receiver.path); map(it, current, destination.path)
                    check(destination.isDirectory || destination.mkdirs()) { "Could not create receiving folder" }
                    current.put("localName", destination.name)
                }
                SyncDiagnostics.event(
                    "folder.auto_approved",
                    mapOf("peer" to SyncDiagnostics.ref(peerId), "folder" to SyncDiagnostics.ref(request.getString("id"))),
                )
                // Cancels the request's notification using the same tag and id that notification()
                // posts with.
                c.getSystemService(NotificationManager::class.java).cancel("sync-folder:$peerId:${request.getString("id")}", 47841)
                SyncPairing.notifyChanged()
            }.onFailure {
                // A failure for one request is logged as deferred, and the loop moves on to the
                // next request.
                SyncDiagnostics.event("folder.auto_approval_deferred", error = it)
            }
        }
    }

    /**
     * Binds a request to a local folder at path and marks the request accepted.
     */
    internal fun map(cfg: JSONObject, request: JSONObject, path: String, replaceExisting: Boolean = false) {
        // Paths are compared in canonical form, so two spellings of the same directory match one
        // existing folder.
        val requestedPath = File(path).canonicalPath
        val existingFolders = SyncFolders.list(cfg)
        val selected = request.getString("id")
        val currentReceiver = SyncReceivingDestination.current(existingFolders, selected, request.optString("destination"), ::binding)
        val existing = existingFolders.firstOrNull { File(it.path).canonicalPath == requestedPath }
        // Unless replaceExisting is set, a folder already linked to a different remote id cannot
        // be reused.
        check(replaceExisting || existing == null || existing.remoteId.isBlank() || existing.remoteId == request.getString("id")) { "This destination is already linked to another shared folder" }
        // When replacing, other requests of the same pair that point at the old folder are marked
        // removed and lose their destination, and any offer stored under that folder's id is
        // dropped.
        if (replaceExisting && existing != null && existing.remoteId != request.getString("id")) {
            cfg.optJSONObject("folderRequests")?.let { requests ->
                requests.keys().asSequence().toList().forEach { id ->
                    val photo = requests.getJSONObject(id)
                    if (photo.optString("pair") == request.optString("pair") && photo.optString("destination") == existing.id &&
                        id != request.getString("id")) photo.put("status", "removed").remove("destination")
                }
            }
            cfg.optJSONObject("folderOffers")?.remove(existing.id)
        }
        // The request is bound to whatever folder id SyncFolders.add returns for the path.
        val id = SyncFolders.add(cfg, path)
        // The folder that previously received this request is dropped unless it is the new destination.
        val updated = SyncFolders.list(cfg).filterNot { it.id == currentReceiver?.id && it.id != id }
            .map { if (it.id == id) it.copy(
                remoteId = request.getString("id"),
                received = true,
                displayName = if (request.optString("tool").isNotBlank()) request.getString("name") else it.displayName,
                useDefaults = if (request.optString("tool").isNotBlank()) false else it.useDefaults,
                tool = request.optString("tool"),
                trustedCloud = it.trustedCloud && it.received && it.remoteId == request.getString("id"),
            ) else it }
        SyncFolders.write(cfg, updated)
        // Any kept "previous" copy is removed once the request is accepted.
        request.put("destination", id).put("status", "accepted").remove("previous")
    }

    /** Resolves the receiving folder for a chosen path and name. */
    internal fun destination(cfg: JSONObject, request: JSONObject, path: String, name: String) = SyncDestination.receiving(File(path), name)

    /** Finds the request behind a receiving folder: by its remote id for this peer, else by its destination. */
    private fun receivingReceipt(cfg: JSONObject, folder: SyncFolders.Folder, peerId: String): JSONObject? {
        // A lookup by remote id is used first and must belong to peerId; otherwise the first
        // request of this peer whose destination is this folder is used.
        val requests = cfg.optJSONObject("folderRequests") ?: return null
        return requests.optJSONObject(folder.remoteId)?.takeIf { it.optString("pair") == peerId }
            ?: requests.keys().asSequence().mapNotNull(requests::optJSONObject).firstOrNull {
                it.optString("destination") == folder.id && it.optString("pair") == peerId
            }
    }

    /** Whether the folder's request record gives consent to receive into it. */
    internal fun receivingConsent(cfg: JSONObject, folder: SyncFolders.Folder, peerId: String): Boolean =
        SyncReceivingConsent.allows(
            folder.id,
            receivingReceipt(cfg, folder, peerId)?.let {
                // With no receipt, null is passed and SyncReceivingConsent decides on that basis.
                SyncReceivingConsent.Receipt(it.optString("destination"), it.optString("status"))
            },
        )

    /** Binding of a receiving folder to its path, options, mode, request revision and tool. */
    internal fun receivingBinding(
        cfg: JSONObject,
        folder: SyncFolders.Folder,
        peerId: String,
    ) = SyncReceivingPolicy.Binding(
        folder.path,
        SyncOptionsJson.effective(cfg, folder),
        folder.mode,
        receivingReceipt(cfg, folder, peerId)?.optString("revision").orEmpty(),
        folder.tool,
    )

    /** Whether files of a received folder may be recycled, judged from this peer's request record. */
    internal fun receivingRecycleAllowed(cfg: JSONObject, folder: SyncFolders.Folder, peerId: String): Boolean {
        // Unlike receivingReceipt, a folder with a remote id is looked up only by that key, with
        // no fallback scan by destination.
        val requests = cfg.optJSONObject("folderRequests")
        val receipt = if (folder.remoteId.isNotBlank()) requests?.optJSONObject(folder.remoteId)
        else requests?.let { records ->
            records.keys().asSequence().mapNotNull(records::optJSONObject).firstOrNull {
                it.optString("destination") == folder.id && it.optString("pair") == peerId
            }
        }
        // A folder that is not received is never allowed to recycle; the receipt also counts only
        // when it belongs to peerId.
        return folder.received && SyncReceivingConsent.canRecycle(folder.id, folder.mode, receipt?.takeIf { it.optString("pair") == peerId }?.let {
            SyncReceivingConsent.Receipt(it.optString("destination"), it.optString("status"), it.optString("mode"), it.optBoolean("deleteSync"))
        })
    }
    /**
     * A request that already has a destination is bound to a folder, so new terms for it count as
     * an edit of that folder.
     */
    fun isEdit(request: JSONObject) = request.optString("destination").isNotBlank()

    /**
     * Adapts a folder into the binding shape that SyncReceivingDestination expects.
     */
    private fun binding(folder: SyncFolders.Folder) = SyncReceivingDestination.Binding(folder.id, folder.remoteId, folder.received)

    /** Resolves the existing local folder that an edit request targets. */
    internal fun editDestination(cfg: JSONObject, request: JSONObject): SyncFolders.Folder {
        // The folder is chosen from the request's id, destination and requested destination by
        // SyncReceivingDestination.edit.
        val selected = SyncFolders.list(cfg)
        return SyncReceivingDestination.edit(selected, request.getString("id"), request.optString("destination"), request.optString("requestedDestination"), ::binding)
    }

    fun acceptEdit(c: Context, request: JSONObject) {
        // Reads the config of the request's own pair.
        val cfg = DeviceSync.store.readPeerUi(request.getString("pair"))
        val current = editDestination(cfg, request)
        // The fingerprint of the caller's copy of the request is passed as expectedMode, so accept
        // throws if the stored request has changed since then.
        accept(c, request.getString("id"), current.path, current.name, request.getString("pair"), consentVersion(request))
    }

    /**
     * revision becomes null when absent, so a missing revision is distinct from an empty one.
     */
    private fun reviewPolicy(request: JSONObject) = SyncFolderOfferReview.Policy(
        request.optString("mode"),
        request.optBoolean("deleteSync"),
        SyncOptionsJson.read(request.optJSONObject("options")),
        request.optString("requestedDestination"),
        request.takeIf { it.has("revision") }?.optString("revision"),
    )

    /**
     * Records whether the offer carried mode and requestedDestination at all, alongside their
     * values.
     */
    private fun inboxOffer(offer: JSONObject) =
        SyncFolderOfferInbox.Offer(
            reviewPolicy(offer),
            offer.has("mode"),
            offer.has("requestedDestination"),
            offer.optString("retryToken"),
        )

    internal fun requiresOfferReview(previous: JSONObject, offer: JSONObject): Boolean =
        SyncFolderOfferInbox.requiresReview(reviewPolicy(previous), inboxOffer(offer))

    /** Fingerprint of the request terms the user reviewed before accepting or declining. */
    fun consentVersion(request: JSONObject): String = JSONArray(listOf(
        request.optString("mode"), request.optBoolean("deleteSync"),
        SyncOptionsJson.read(request.optJSONObject("options")).consentKey(),
        request.optString("revision", ""), request.optString("requestedDestination"),
        request.optString("destination"), request.optString("tool"),
    )).toString()

    fun decline(c: Context, id: String, peerId: String, expectedConsent: String? = null) {
        // DeviceSync.init runs before the store is used.
        DeviceSync.init(c)
        DeviceSync.store.updatePeer(peerId) { cfg ->
            val request = cfg.getJSONObject("folderRequests").getJSONObject(id)
            // Only pending requests can be declined, and expectedConsent, when given, must match
            // the current terms.
            check(request.optString("status") == "pending") { "This invitation is no longer pending" }
            check(expectedConsent == null || expectedConsent == consentVersion(request)) {
                "The sender changed this invitation. Review it again."
            }
            request.put("status", "declined")
        }
        // Removes the request's notification by the tag and id that notification() uses.
        c.getSystemService(NotificationManager::class.java).cancel("sync-folder:$peerId:$id", 47841)
        SyncDiagnostics.event(
            "folder.declined",
            mapOf("folder" to SyncDiagnostics.ref(id), "peer" to SyncDiagnostics.ref(peerId)),
        )
        SyncPairing.notifyChanged()
        SyncPairing.refresh(c)
    }

    fun accept(
        c: Context,
        id: String,
        path: String,
        folderName: String? = null,
        peerId: String = SyncPeers.selected(DeviceSync.config(c)),
        expectedMode: String? = null,
    ) {
        // Every check and the mapping run inside acceptFolderMapping for peerId.
        DeviceSync.acceptFolderMapping(c, peerId) { cfg ->
            val request = cfg.getJSONObject("folderRequests").getJSONObject(id)
            // expectedMode is compared against the consent fingerprint, not against the mode
            // alone.
            check(expectedMode == null || expectedMode == consentVersion(request)) {
                "The sender changed this invitation. Review it again."
            }
            // The request must belong to this config's current peer and still be pending.
            check(request.getString("pair") == cfg.getJSONObject("peer").getString("id") && request.getString("status") == "pending") { "This invitation is no longer pending" }
            val tool = request.optString("tool")
            // An edit keeps its existing folder; a tool folder goes to the active profile's tool root.
            val file = if (isEdit(request)) File(editDestination(cfg, request).path)
                else if (tool.isNotBlank()) {
                    // A tool folder needs an authorized active profile and TWO_WAY mode, and goes
                    // to that profile's tool root.
                    val active = GalleryProfiles.active(c)
                    check(ProfileSecurity.authorized(c, active.id)) { "Unlock this profile first" }
                    require(request.optString("mode") == "TWO_WAY")
                    ToolSyncData.root(c, active.id, tool)
                }
            else destination(cfg, request, path, folderName ?: request.getString("name"))
            // replaceExisting is true here, so a user-chosen destination can take over a folder
            // linked to another request.
            map(cfg, request, file.path, replaceExisting = true)
            // The directory is created only after map has marked the request accepted.
            check(file.isDirectory || file.mkdirs()) { "Could not create the receiving folder" }
            request.put("localName", file.name)
        }
        SyncDiagnostics.event("folder.accepted", mapOf("folder" to SyncDiagnostics.ref(id), "peer" to SyncDiagnostics.ref(peerId)))
        c.getSystemService(NotificationManager::class.java).cancel("sync-folder:$peerId:$id", 47841)
        SyncPairing.notifyChanged()
        // The acceptance is delivered after the notification is cleared and listeners are told.
        SyncPairing.deliverFolderAcceptance(c, peerId, id)
    }

    /** Applies the paired device's replies to folder offers and its folder order. */
    fun replies(
        c: Context,
        replies: JSONArray,
        remote: JSONArray,
        peerId: String = SyncPeers.selected(DeviceSync.config(c)),
        queued: Boolean = false,
    ) {
        var changed = false; var removed = false
        DeviceSync.store.updatePeer(peerId) { cfg ->
            val before = SyncFolders.list(cfg).size
            // Queued replies require an active pairing and throw otherwise.
            if (queued) SyncUnpair.requireActive(cfg, peerId)
            // completeCatalog is false for queued replies.
            changed = SyncFolderReplyState.apply(cfg, replies, remote, completeCatalog = !queued)
            // A queued reply leaves the folder order untouched.
            val order = (0 until remote.length()).map { remote.getJSONObject(it) }.associate { item ->
                item.optString("id") to SyncFolderOrder.Entry(
                    item.optLong("folderOrderPosition", -1), item.optLong("folderOrderRevision", -1),
                )
            }
            if (!queued && applyCloudOrder(cfg, order)) changed = true
            // A smaller folder count after applying replies triggers the retained-files notice.
            removed = SyncFolders.list(cfg).size < before
        }
        if (removed) DuplicateScanCompletion.success(
            "The paired device removed a folder pair. Your files are retained.",
            "Folder pair removed",
        )
        if (changed) { SyncSchedule.sync(c); SyncPairing.notifyChanged() }
        // Accepted notices are flushed first, then the next due auto-run is checked.
        flushAccepted(c)
        maybeAutoRun(c, peerId)
    }

    /** Claims and shows the pending acceptance notices of every peer; only one flush runs at a time. */
    fun flushAccepted(c: Context) {
        // A second call while a flush is in progress returns at once instead of queueing another
        // flush.
        if (!flushingNotices.compareAndSet(false, true)) return
        // The application context is used because the worker task and the Run action outlive this
        // call.
        val app = c.applicationContext
        noticeWorker.execute {
            try {
                SyncPeers.views(DeviceSync.config(app)).forEach { cfg ->
                    val peerId = SyncPeers.selected(cfg)
                    var notices = emptyList<SyncAcceptedFolderRun.Notice>()
                    if (SyncFolderReplyState.hasPendingNotices(cfg)) {
                        // Notices are claimed inside a store update, so each notice is handed out
                        // once.
                        DeviceSync.store.updatePeer(peerId) { current -> notices = SyncFolderReplyState.claimNotices(current) }
                    }
                    // Posted even when no notices were claimed, so maybeAutoRun still runs for
                    // every peer.
                    main.post {
                        notices.forEach { notice ->
                            SyncAutoRun.markAttempt(peerId, notice.folderId)
                            DuplicateScanCompletion.successAction(notice.message, "Folder pairing accepted", "Run") {
                                // The Run action starts a manual run, so its failure messages are
                                // shown to the user.
                                runAccepted(app, peerId, notice.folderId, notice.version, false)
                            }
                        }
                        maybeAutoRun(app, peerId)
                    }
                }
            } catch (t: Throwable) {
                // Any failure is logged, and finally resets the flag so later flushes can run.
                SyncDiagnostics.event("folder.notice_flush_failed", error = t)
            } finally {
                flushingNotices.set(false)
            }
        }
    }

    /** Starts an accepted folder's run when its acceptance can still be claimed and no other sync is busy. */
    private fun runAccepted(
        c: Context, peerId: String, id: String, version: String, automatic: Boolean,
    ) {
        noticeWorker.execute {
            // If the config cannot be read, the task returns silently.
            val cfg = runCatching { DeviceSync.store.readPeerUi(peerId) }.getOrNull() ?: return@execute
            val runnable = SyncRunnableFolders.ids(cfg, listOf(id))
            // Manual runs report why nothing can run; automatic runs stay silent.
            if (!DeviceSync.enabled(c) || runnable.isEmpty()) {
                val message = if (!DeviceSync.enabled(c)) "Enable device sync first."
                else SyncRunnableFolders.unavailableMessage(cfg, listOf(id))
                if (!automatic) main.post { DuplicateScanCompletion.success(message, "Device sync") }
                return@execute
            }
            // The run must be the only accepted run among the runnable ids, and it must accept
            // this version at this time.
            val run = SyncFolderReplyState.acceptedRuns(cfg, runnable).singleOrNull()
            val canRun = run != null && run.canClaim(version, System.currentTimeMillis(), automatic)
            if (!canRun) {
                val message = "This pairing has changed or was already submitted. Use the folder’s Run button to run it again."
                if (!automatic) main.post { DuplicateScanCompletion.success(message, "Device sync") }
                return@execute
            }
            // A folder already in flight skips the busy wait; any other sync being active defers
            // this run by 2 seconds.
            val exactFolderAlreadyRunning = SyncRunEligibility.Key(peerId, id) in SyncRunQueue.inFlight()
            if (!exactFolderAlreadyRunning && (DeviceSync.isTransferring || SyncRunQueue.active)) {
                val busyMessage = "Waiting for the current sync to finish."
                if (!automatic) main.post { DuplicateScanCompletion.success(busyMessage, "Device sync") }
                scheduleAuto(c, peerId, 2_000)
                return@execute
            }

            // The run is claimed in the stored config before it starts.
            var claimedFolder = false
            val claim = runCatching {
                // The claim is made inside a store update, and only when sync is still enabled;
                // otherwise claimedFolder stays false.
                if (DeviceSync.enabled(c)) DeviceSync.store.updatePeer(peerId) { latest ->
                    claimedFolder = SyncFolderReplyState.claimRun(
                        latest,
                        id,
                        version,
                        System.currentTimeMillis(),
                        automatic,
                    )
                }
                claimedFolder
            }
            claim.exceptionOrNull()?.let {
                SyncDiagnostics.event("folder.acceptance_claim_failed", error = it)
            }
            // Starting requires a successful claim and this exact folder not already running.
            if (claim.getOrNull() == true && !exactFolderAlreadyRunning) {
                SyncAutoRun.markAttempt(peerId, id)
                runCatching {
                    // A failure to start is shown on the main thread, whether the run is manual or
                    // automatic.
                    SyncRunQueue.start(c, peerId, listOf(id))
                }.onFailure { error ->
                    main.post {
                        DuplicateScanCompletion.success(
                            error.message ?: "Sync could not start",
                            "Sync could not start",
                        )
                    }
                }
                maybeAutoRun(c, peerId)
            } else {
                // A thrown claim message takes priority; a claimed folder that is already running
                // gets its own message.
                val message = claim.exceptionOrNull()?.message
                    ?: if (exactFolderAlreadyRunning && claim.getOrNull() == true) {
                        "This folder is already syncing."
                    } else {
                        "This pairing has changed or was already submitted. " +
                            "Use the folder’s Run button to run it again."
                    }
                if (!automatic) main.post {
                    DuplicateScanCompletion.success(message, "Device sync")
                }
                // A failed claim retries in 2 seconds; a claim that was simply refused moves on to
                // the next due run.
                if (claim.isFailure) scheduleAuto(c, peerId, 2_000) else maybeAutoRun(c, peerId)
            }
        }
    }

    private fun scheduleAuto(
        c: Context,
        peerId: String,
        delayMillis: Long,
    ) {
        // The set is checked and updated only on the main thread. If a delay is already pending
        // for the peer, the new one is dropped, so a pending 2000 ms retry makes a later 500 ms
        // request do nothing.
        main.post {
            if (!scheduled.add(peerId)) return@post
            main.postDelayed({
                // The entry is cleared before maybeAutoRun runs, so that call may schedule the
                // next retry.
                scheduled.remove(peerId)
                maybeAutoRun(c, peerId)
            }, delayMillis)
        }
    }

    /** Runs the next due accepted folder of this peer, or schedules a retry for when it is due. */
    private fun maybeAutoRun(c: Context, peerId: String) {
        noticeWorker.execute {
            if (!DeviceSync.enabled(c)) return@execute
            val peerConfig = runCatching { DeviceSync.store.readPeerUi(peerId) }.getOrNull() ?: return@execute
            val now = System.currentTimeMillis()
            // Returns when no accepted run is due for this peer.
            val offer = SyncAcceptedFolderRun.next(SyncFolderReplyState.acceptedRuns(peerConfig), now) ?: return@execute
            val delay = offer.waitMillis(now)
            // Waits the remaining time if positive; otherwise queues an automatic runAccepted on
            // the same worker.
            if (delay > 0) scheduleAuto(c, peerId, delay) else runAccepted(c, peerId, offer.folderId, offer.version, true)
        }
    }

    private fun notification(c: Context, request: JSONObject, peerId: String) {
        // Nothing is posted when the user has hidden sync notifications.
        if (SyncPreferences.hidden(c)) return
        val manager = c.getSystemService(NotificationManager::class.java)
        // Creating a channel with an existing id does not reset the user's channel settings.
        manager.createNotificationChannel(NotificationChannel(
            "sync_folder_requests",
            "Shared sync folders",
            NotificationManager.IMPORTANCE_DEFAULT,
        ))
        val intent = Intent(c, MainActivity::class.java)
            .putExtra("showDeviceSync", true)
            .putExtra("sync.page", "Sync")
            .putExtra("sync.peer", peerId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Using the peer id's hash as the request code keeps one PendingIntent per peer, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val open = PendingIntent.getActivity(
            c,
            peerId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val peerName = DeviceSync.store.readPeerUi(peerId)
            .optJSONObject("peer")?.optString("name", "Paired device")
        val edit = isEdit(request)
        // Edit requests ask for review of the changes; new requests ask for a destination.
        val text = if (edit) "$peerName changed ${request.optString("name")}. Review and accept the changes."
        else "$peerName is sharing ${request.optString("name")}. Choose your destination."
        // Nothing is posted when notifications are disabled for the app.
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return
        runCatching {
            // The tag carries the peer and request ids with a fixed id, so each request has one
            // notification, replaced on repeat and cancelled by accept, decline or auto-approval.
            // Posting errors are swallowed by runCatching.
            manager.notify("sync-folder:$peerId:${request.getString("id")}", 47841, NotificationCompat.Builder(c, "sync_folder_requests")
                .setSmallIcon(R.drawable.ic_move)
                .setContentTitle(if (edit) "Approve folder changes" else "Choose sync destination")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build())
        }
    }
}
