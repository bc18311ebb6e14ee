/*
 * Runs a two-device negotiation that changes which paired device is the Cloud side of a synced
 * folder pair, keeping each change as a JSON row under "folderCloudChanges" in one peer's config,
 * keyed by change id. propose creates a row with origin true, the folder's current policy and the
 * reviewed target. decide moves a row to its next phase. outgoing rewrites rows into the peer's
 * point of view, and receive admits new peer rows or advances existing ones. When a transition
 * calls for it, apply rewrites the folder, its offer or request agreement and the
 * "folderCloudEpochs" entry, whose value is the accepted change id. The Context overloads run the
 * pure config functions inside DeviceSync.store.updatePeer.
 */
package app.iso.gk.sync

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.iso.gk.sync.SyncFolders.Folder
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.DuplicateScanCompletion
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object SyncFolderCloud {
  private const val KEY = "folderCloudChanges"

  /**
   * Passes the stored mode name through SyncCloudHandoff.reverseMethod; valueOf throws
   * IllegalArgumentException for a name that is not a SyncPlan.Mode entry.
   */
  internal fun keepFlow(mode: String) =
    SyncCloudHandoff.reverseMethod(SyncPlan.Mode.valueOf(mode)).name

  private fun phase(obj: JSONObject) = SyncCloudHandoff.Phase.read(obj.optString("status"))

  private fun identity(obj: JSONObject) = SyncCloudHandoff.Identity(
    obj.getString("folder"), obj.getString("remote"), obj.getString("base"),
    obj.getBoolean("cloudHere"))

  private fun handoffPolicy(obj: JSONObject) = SyncCloudHandoff.Policy(
    SyncOptionsJson.read(obj.getJSONObject("options")),
    obj.getLong("scheduleHours"), obj.optString("connection")
  )

  /**
   * Creates and attaches an empty object when absent, so rows written through the result land in
   * cfg; rows below only reads and yields an empty list instead.
   */
  private fun records(cfg: JSONObject) = cfg.optJSONObject(KEY) ?: JSONObject().also {
    cfg.put(KEY, it)
  }

  /**
   * Yields an empty string when the folder has no recorded epoch; otherwise it is the id of the
   * last change applied to it.
   */
  private fun epoch(cfg: JSONObject, id: String) =
    cfg.optJSONObject("folderCloudEpochs")?.optString(id).orEmpty()

  private fun rows(cfg: JSONObject) =
    cfg.optJSONObject(KEY)?.let { rows -> rows.keys().asSequence().map {
      rows.getJSONObject(it)
    }.toList() }.orEmpty()

  /**
   * A row without "expires" reads as 0, and blocksTransfer decides from the phase, expiry and now
   * whether that row holds the folder.
   */
  fun pending(cfg: JSONObject, id: String, now: Long = System.currentTimeMillis()) =
    rows(cfg).any { it.optString("folder") == id &&
      SyncCloudHandoff.blocksTransfer(phase(it), it.optLong("expires"), now) }

  fun incoming(cfg: JSONObject): List<JSONObject> {
    val now = System.currentTimeMillis()
    return rows(cfg).filter {
      SyncCloudHandoff.needsReview(
        it.optBoolean("origin"), phase(it), it.optLong("expires"), now
      )
    }
  }

  /**
   * Throws IllegalStateException with a user-facing message when the id no longer names a folder.
   */
  private fun folder(cfg: JSONObject, id: String) =
    SyncFolders.list(cfg).firstOrNull { it.id == id }
      ?: error("This folder pair was removed")

  private fun savedMapping(cfg: JSONObject, folder: Folder): SyncCloudHandoff.SavedMapping {
    val peer = SyncPeers.selected(cfg)
    // Received folders look up folderRequests under the remote id and only count when its
    // destination is this folder; others look up folderOffers under their own id.
    val agreement = if (folder.received) cfg.optJSONObject("folderRequests")
      ?.optJSONObject(folder.remoteId)?.takeIf { it.optString("destination") == folder.id }
    else cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id)
    val accepted = agreement != null && agreement.optString("pair") == peer &&
      agreement.optString("status") == "accepted"
    return SyncCloudHandoff.SavedMapping(
      folder.id, folder.remoteId, epoch(cfg, folder.id), folder.received, accepted
    )
  }

  private fun policy(cfg: JSONObject, f: Folder): JSONObject {
    // Received folders take the schedule advertised by the peer for the remote folder.
    val remote = cfg.optJSONArray("remoteFolders")
    // remoteHours is null when no advertised folder matches, and 24 when the match lacks
    // scheduleHours; a non-received folder ignores it and uses its local effective schedule.
    val remoteHours = (0 until (remote?.length() ?: 0)).map { remote!!.getJSONObject(it) }
      .firstOrNull { it.optString("id") == f.remoteId }?.optInt("scheduleHours", 24)
    return JSONObject().put("mode", f.mode)
      .put("options", SyncOptionsJson.effective(cfg, f).json())
      .put("connection", f.connection)
      .put("scheduleHours", remoteHours?.takeIf { f.received }
        ?: SyncSchedule.effective(cfg, f))
  }

  private fun validatePolicy(cfg: JSONObject, r: JSONObject, f: Folder) {
    val p = r.getJSONObject("policy")
    // Checks the row's recorded starting policy and its target against the folder's current mode,
    // effective options and tool; a target connection passes only if it names a SyncTransport.Mode
    // entry.
    SyncCloudHandoff.requirePolicy(
      f.mode, SyncOptionsJson.effective(cfg, f), p.getString("mode"), handoffPolicy(p),
      r.getString("targetMode"), handoffPolicy(r.getJSONObject("targetPolicy")), f.tool
    ) { connection -> SyncTransport.Mode.entries.any { it.name == connection } }
  }

  /**
   * The reviewable draft keeps the folder identity but freezes the effective options and schedule
   * as explicit values, with useDefaults off.
   */
  internal fun draft(cfg: JSONObject, id: String): Folder {
    val folder = folder(cfg, id)
    val source = policy(cfg, folder)
    return folder.copy(
      mode = keepFlow(folder.mode),
      options = SyncOptionsJson.read(source.getJSONObject("options")),
      useDefaults = false,
      scheduleHours = source.getInt("scheduleHours")
    )
  }

  internal fun propose(
    cfg: JSONObject, id: String, cloudHere: Boolean, now: Long,
    reviewed: Folder = draft(cfg, id)
  ): String {
    val f = folder(cfg, id)
    // A peer config without folderCloudVersion reads as 0, which is passed as the peer lacking
    // support.
    SyncCloudHandoff.requireProposal(
      savedMapping(cfg, f), cloudHere, cfg.getJSONObject("peer").optInt("folderCloudVersion") >= 1,
      pending(cfg, id, now)
    )
    // The reviewed folder must keep the same id, path and remote id as the stored folder.
    check(
      reviewed.id == f.id && reviewed.path == f.path && reviewed.remoteId == f.remoteId
    ) { "Keep the accepted folders when changing Cloud" }
    check(f.tool.isBlank() || reviewed.mode == SyncPlan.Mode.TWO_WAY.name) {
      "Tools use two-way sync"
    }
    val target = JSONObject()
      .put("options", SyncOptionsJson.effective(cfg, reviewed).json())
      .put("connection", reviewed.connection)
      .put("scheduleHours", reviewed.scheduleHours ?: SyncSchedule.effective(cfg, reviewed))
    // With no localCloud flag yet, it is inferred only when no epochs exist and every folder
    // shares one received value; an empty folder list gives zero distinct values and fails the
    // check.
    if (SyncPeers.localCloud(cfg) == null) {
      val trustExistingMode = !cfg.has("folderCloudEpochs") &&
        SyncFolders.list(cfg).map { it.received }.distinct().size == 1
      check(trustExistingMode) { "Refresh the paired device before changing Cloud" }
      cfg.getJSONObject("peer").put("localCloud", !f.received)
    }
    val change = UUID.randomUUID().toString()
    val items = records(cfg)
    // Keys are gathered into a list before removal so the key iterator is not used while the
    // object changes; any earlier row for this folder is dropped, whatever its phase.
    val stale = items.keys().asSequence().filter {
      items.getJSONObject(it).optString("folder") == id
    }.toList()
    stale.forEach { items.remove(it) }
    // The offer expires 600000 ms, ten minutes, after now.
    items.put(change, JSONObject()
      .put("id", change)
      .put("folder", id)
      .put("remote", f.remoteId)
      .put("base", epoch(cfg, id))
      .put("cloudHere", cloudHere)
      .put("origin", true)
      .put("status", SyncCloudHandoff.Phase.OFFER.wire)
      .put("expires", now + 600000L)
      .put("policy", policy(cfg, f))
      .put("targetMode", reviewed.mode)
      .put("targetPolicy", target))
    // Runs the same policy check on the stored row that decide and apply run later.
    validatePolicy(cfg, items.getJSONObject(change), f)
    return change
  }

  fun propose(
    c: Context, peer: String, id: String, cloudHere: Boolean, reviewed: Folder,
    done: (String?) -> Unit
  ) = SyncControlEdits.submit(c, done) {
    DeviceSync.init(c)
    DeviceSync.store.updatePeer(peer) {
      check(!DeviceSync.folderRunning(peer, id)) {
        "Stop this folder's sync before changing Cloud"
      }
      propose(it, id, cloudHere, System.currentTimeMillis(), reviewed)
    }
  }

  internal fun decide(cfg: JSONObject, change: String, accept: Boolean, now: Long) {
    val row = records(cfg).getJSONObject(change)
    // respond computes the next phase; on accept, the mapping and policy are checked again before
    // the status is written.
    val next = SyncCloudHandoff.respond(
      row.optBoolean("origin"), phase(row), row.getLong("expires"), now, accept
    )
    if (accept) {
      val f = folder(cfg, row.getString("folder"))
      savedMapping(cfg, f).requireChange(identity(row))
      validatePolicy(cfg, row, f)
    }
    row.put("status", next.wire)
  }

  fun decide(c: Context, peer: String, change: String, accept: Boolean, done: (String?) -> Unit) =
    SyncControlEdits.submit(c, done) {
      DeviceSync.store.updatePeer(peer) {
        val row = records(it).getJSONObject(change)
        check(!DeviceSync.folderRunning(peer, row.getString("folder"))) {
          "Stop this folder's sync before changing Cloud"
        }
        decide(it, change, accept, System.currentTimeMillis())
      }
    }

  private fun apply(cfg: JSONObject, r: JSONObject, now: Long) {
    val f = folder(cfg, r.getString("folder"))
    val acceptedTransition = r.getString("id")
    val terminal = savedMapping(cfg, f)
    // A change whose id is already the folder's epoch was applied before, so a repeated message
    // leaves the config untouched.
    val retry = terminal.epoch == acceptedTransition
    if (retry) return
    terminal.requireChange(identity(r))
    validatePolicy(cfg, r, f)
    val result = SyncCloudHandoff.CommittedMapping(
      identity(r), SyncPlan.Mode.valueOf(r.getString("targetMode")),
      handoffPolicy(r.getJSONObject("targetPolicy")), now
    )
    // Both possible old agreements are removed before the new one is written under the key chosen
    // by cloudHere.
    cfg.optJSONObject("folderRequests")?.remove(f.remoteId)
    cfg.optJSONObject("folderOffers")?.remove(f.id)
    val next = f.copy(
      mode = result.mode.name,
      options = result.options,
      connection = result.connection,
      useDefaults = result.useDefaults,
      scheduleHours = result.scheduleHours,
      nextScheduledAt = result.nextScheduledAt,
      trustedCloud = result.trustedCloud,
      received = result.received
    )
    SyncFolders.write(cfg, SyncFolders.list(cfg).map { if (it.id == f.id) next else it })
    val agreement = JSONObject().put("pair", SyncPeers.selected(cfg)).put("name", f.name)
      .put("mode", next.mode).put("options", next.options.json())
      .put("connection", next.connection)
      .put("deleteSync", result.deleteSync).put("status", "accepted")
      .put("auto", result.autoRunOnAcceptance)
    // cloudHere stores an offer keyed by folder id, otherwise a request keyed by remote id with a
    // destination, matching what savedMapping reads for received folders.
    val key = if (result.cloudHere) "folderOffers" else "folderRequests"
    val agreements = cfg.optJSONObject(key) ?: JSONObject().also { cfg.put(key, it) }
    if (result.cloudHere) {
      agreements.put(
        f.id,
        agreement.put("id", f.id).put(
          "acceptanceNoticeVersion",
          SyncFolderReplyState.acceptanceVersion(
            f.remoteId, next.mode, next.options, ""
          )
        )
      )
    } else {
      agreements.put(f.remoteId, agreement.put("id", f.remoteId).put("destination", f.id))
    }
    // The epoch becomes the accepted change id, and the folders object is created when absent.
    cfg.optJSONObject("folderCloudEpochs")?.put(f.id, acceptedTransition)
      ?: cfg.put("folderCloudEpochs", JSONObject().put(f.id, acceptedTransition))
    // Drops the baseline entry built from the selected peer, folder id and remote id.
    cfg.remove("folderBaseline:" + SyncPeers.selected(cfg) + ":" + f.id + ":" + f.remoteId)
  }

  /** Returns every row as the peer sees it, with this device's current phase. */
  internal fun outgoing(cfg: JSONObject, now: Long = System.currentTimeMillis()) = JSONArray(
    rows(cfg).map { row ->
      val translated = identity(row).reversed()
      // A copy keeps the stored row unchanged; folder, remote and cloudHere come from the reversed
      // identity and origin is inverted, while the status is replaced only when
      // SyncCloudHandoff.outgoing returns a phase.
      val peerView = JSONObject(row.toString())
        .put("folder", translated.folder).put("remote", translated.remote)
        .put("cloudHere", translated.cloudHere).put("origin", !row.getBoolean("origin"))
      SyncCloudHandoff.outgoing(phase(row), row.getLong("expires"), now)
        ?.let { peerView.put("status", it.wire) }
      peerView
    }
  )

  /** Applies peer phases to matching folder records and reports whether the config changed. */
  internal fun receive(
    cfg: JSONObject, messages: JSONArray, now: Long, isRunning: (String) -> Boolean = { false }
  ): Boolean {
    // require throws IllegalArgumentException for a batch of more than 1000 messages.
    require(messages.length() <= 1000) { "Too many Cloud requests" }
    // The config is serialized before and after, and the two strings are compared to report a
    // change.
    val original = cfg.toString()
    val items = records(cfg)
    for (index in 0 until messages.length()) {
      val remote = messages.getJSONObject(index)
      val id = remote.getString("id")
      SyncCloudHandoff.requireRequestId(id)
      // Messages for unknown folders, or whose identity does not match the saved mapping, are
      // skipped without error.
      val f = SyncFolders.list(cfg).firstOrNull {
        it.id == remote.optString("folder")
      } ?: continue
      val terminal = savedMapping(cfg, f)
      val remoteIdentity = identity(remote)
      if (!terminal.matches(remoteIdentity)) continue
      val local = items.optJSONObject(id)
      if (local == null) {
        // An unseen id is admitted only if admitOffer returns a phase, with the folder counted
        // busy when a blocking row exists or its sync is running.
        val admitted = SyncCloudHandoff.admitOffer(
          terminal, remoteIdentity, phase(remote), remote.optBoolean("origin"),
          remote.optLong("expires"), now
        ) {
          pending(cfg, f.id, now) || isRunning(f.id)
        } ?: continue
        val stored = JSONObject(remote.toString())
          .put("origin", false).put("status", admitted.wire)
        // Pending rows are checked against policy and their expiry is replaced by reviewDeadline.
        if (admitted == SyncCloudHandoff.Phase.PENDING) {
          validatePolicy(cfg, stored, f)
          stored.put("expires", SyncCloudHandoff.reviewDeadline(stored.getLong("expires"), now))
        }
        // Finished rows for the same folder are dropped; the new row is added afterwards, so it is
        // not removed.
        items.keys().asSequence().filter {
          val old = items.getJSONObject(it).optString("folder")
          old == f.id &&
            items.getJSONObject(it).optString("status") in setOf("done", "declined")
        }.toList().forEach(items::remove)
        if (admitted == SyncCloudHandoff.Phase.PENDING &&
          SyncPeers.localCloud(cfg) == null
        ) {
          val trustExistingMode = !cfg.has("folderCloudEpochs") &&
            SyncFolders.list(cfg).map { it.received }.distinct().size == 1
          check(trustExistingMode) { "Refresh the paired device before changing Cloud" }
          cfg.getJSONObject("peer").put("localCloud", !f.received)
        }
        items.put(id, stored)
        continue
      }
      // For a known id the identity must match exactly, and peerUpdate returns null when the pair
      // of phases calls for nothing.
      identity(local).requireMatch(remoteIdentity)
      val transition = SyncCloudHandoff.peerUpdate(
        local.optBoolean("origin"), phase(local), phase(remote), local.getLong("expires"), now
      ) { isRunning(f.id) } ?: continue
      // The mapping is applied before the status is written, so if apply throws, the row keeps its
      // old phase.
      if (transition.applyMapping) apply(cfg, local, now)
      local.put("status", transition.next.wire)
    }
    return original != cfg.toString()
  }

  /** Stores peer Cloud messages, reschedules on change, and notifies about new requests. */
  internal fun receive(c: Context, peer: String, messages: JSONArray) {
    if (messages.length() == 0) return
    // Review ids are taken from a snapshot before the update, so only rows that newly need review
    // produce a notice.
    val beforeState = DeviceSync.store.readPeer(peer)
    val beforeIncoming = incoming(beforeState).map { it.getString("id") }.toSet()
    var changed = false
    DeviceSync.store.updatePeer(peer) {
      changed = receive(it, messages, System.currentTimeMillis()) { folder ->
        DeviceSync.folderRunning(peer, folder)
      }
    }
    // When nothing changed, no rescheduling, refresh or notice happens.
    if (!changed) return
    SyncSchedule.sync(c)
    SyncPairing.notifyChanged()
    val afterState = DeviceSync.store.readPeer(peer)
    // Each folder whose epoch moved gets an auto-run attempt marked.
    SyncFolders.list(afterState).filter {
      epoch(afterState, it.id) != epoch(beforeState, it.id)
    }.forEach { SyncAutoRun.markAttempt(peer, it.id) }
    val received = incoming(afterState)
      .filter { it.getString("id") !in beforeIncoming }
    received.forEach { row ->
      val name = afterState.getJSONObject("peer").optString("name", "Paired device")
      // The notice is built on the main looper, and the folder name comes from the after snapshot.
      Handler(Looper.getMainLooper()).post {
        val folder = folder(afterState, row.getString("folder")).name
        DuplicateScanCompletion.successAction(
          "$name wants to change the Cloud device for $folder.", "Cloud change requested",
          "Review"
        ) {
          DeviceSync.selectPeer(c, peer)
          c.startActivity(Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("showDeviceSync", true).putExtra("sync.page", "Sync"))
        }
      }
    }
  }

  internal fun learn(peer: String, authenticatedKey: String, version: Int, deviceId: String) =
    DeviceSync.store.updatePeerMetadata(peer) {
      // The authenticated key must equal the stored key before anything is written.
      SyncTransferHello.requireCurrentKey(authenticatedKey, it.getString("key"))
      // The version is clamped to the range 0 to 1.
      it.put("folderCloudVersion", version.coerceIn(0, 1))
      // A blank device id leaves the stored one alone; any other value must parse as a UUID and
      // may not differ from a stored non-blank id.
      if (deviceId.isNotBlank()) {
        require(runCatching { UUID.fromString(deviceId) }.isSuccess)
        check(it.optString("deviceId").isBlank() || it.getString("deviceId") == deviceId) {
          "Paired device identity changed"
        }
        it.put("deviceId", deviceId)
      }
    }
}
