/*
 * Reconciles the folder offers stored in a config object with a peer's folder replies, and works
 * out which accepted folders may run and which acceptance notices are pending. apply matches each
 * reply to an offer for the selected peer and to a folder that was not received, and asks
 * SyncFolderReply.transition for an update. It then changes the offer, the folder list and the
 * remoteFolders catalog in place. The run functions and the notice functions read the same offer
 * fields: claiming a run clears "auto", and claiming notices clears "acceptanceNoticePending".
 */
package app.iso.gk.sync

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object SyncFolderReplyState {
    // Hex-encoded SHA-256 over the NUL-separated acceptance fields.
    fun acceptanceVersion(
        dest: String,
        mode: String,
        options: SyncOptions,
        revision: String
    ): String = MessageDigest.getInstance("SHA-256")
        .digest("$dest\u0000$mode\u0000${options.consentKey()}\u0000$revision".toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * Changes cfg in place and returns true if any offer, folder or catalog entry was written.
     * With completeCatalog true, remote is the whole catalog and replaces remoteFolders at the
     * end; with false, only a newly accepted destination is appended.
     */
    fun apply(
        cfg: JSONObject,
        replies: JSONArray,
        remote: JSONArray,
        now: Long = System.currentTimeMillis(),
        completeCatalog: Boolean = true
    ): Boolean {
        var catalog = remote
        var changed = false
        val offers = cfg.optJSONObject("folderOffers") ?: JSONObject()
        val peer = SyncPeers.selected(cfg)
        // This set of remote ids is built only if transition calls the advertised callback.
        val advertised by lazy { List(remote.length()) { remote.getJSONObject(it).optString("id") }.toSet() }
        repeat(replies.length()) { index ->
            val reply = replies.getJSONObject(index)
            // Replies are matched by their "id" key in folderOffers; a reply is skipped if it has
            // no offer, if the offer's pair is not the selected peer, or if there is no matching
            // folder that was not received.
            val offer = offers.optJSONObject(reply.optString("id")) ?: return@repeat
            if (offer.optString("pair") != peer) return@repeat
            val folder = SyncFolders.list(cfg).firstOrNull {
                it.id == offer.optString("id") && !it.received
            } ?: return@repeat
            // This is null when the offer lacks the key, so an absent revision can be told apart
            // from an empty one; acceptanceVersion uses orEmpty, so both hash the same.
            val revision = offer.optString("revision").takeIf { offer.has("revision") }
            // Lazy, so the effective options are computed only if transition calls optionsMatch or
            // acceptanceVersion.
            val options by lazy { SyncOptionsJson.effective(cfg, folder) }
            // For Review and Accept the when yields the new status; Keep and Remove leave early,
            // so the status write below does not run for them.
            when (val update = SyncFolderReply.transition(
                SyncFolderReply.Offer(peer, revision, folder.remoteId, folder.mode, offer.optString("status")),
                SyncFolderReply.Reply(
                    reply.optString("pair").takeIf { reply.has("pair") }, reply.optString("revision"),
                    reply.optString("status"), reply.optString("destination"), reply.optString("mode"),
                    reply.optBoolean("deleteSync")
                ),
                offer.optString("acceptanceNoticeVersion"),
                now,
                advertised = { advertised },
                optionsMatch = { options == SyncOptionsJson.read(reply.optJSONObject("options")) },
                acceptanceVersion = { acceptanceVersion(reply.optString("destination"), folder.mode, options, revision.orEmpty()) }
            )) {
                SyncFolderReply.Update.Keep -> return@repeat
                SyncFolderReply.Update.Remove -> {
                    SyncFolderRemoval.remove(cfg, folder.id)
                    changed = true
                    return@repeat
                }
                is SyncFolderReply.Update.Review -> {
                    // A review turns off both the automatic run and the pending notice.
                    if (offer.optBoolean("auto") || offer.optBoolean("acceptanceNoticePending")) {
                        offer.put("auto", false).put("acceptanceNoticePending", false)
                        changed = true
                    }
                    update.status
                }
                is SyncFolderReply.Update.Accept -> {
                    // Points the folder's remoteId at the accepted destination.
                    if (folder.remoteId != update.destination) {
                        SyncFolders.write(cfg, SyncFolders.list(cfg).map {
                            if (it.id == folder.id) it.copy(remoteId = update.destination) else it
                        })
                        changed = true
                    }
                    catalog = if (completeCatalog) {
                        remote
                    } else {
                        // first below throws unless remote contains the destination; the current
                        // catalog is copied through its string form before the append.
                        val current = cfg.optJSONArray("remoteFolders") ?: JSONArray()
                        val exists = (0 until current.length()).any {
                            current.optJSONObject(it)?.optString("id") == update.destination
                        }
                        if (exists) {
                            remote
                        } else {
                            val destinations = JSONArray(current.toString())
                            val destination = List(remote.length()) { remote.getJSONObject(it) }
                                .first { it.optString("id") == update.destination }
                            cfg.put("remoteFolders", destinations.put(destination))
                            changed = true
                            remote
                        }
                    }
                    // A new acceptance marks a notice as pending and arms an automatic run that is
                    // ready at runReadyAt.
                    update.newAcceptance?.let {
                        offer.put("acceptanceNoticeVersion", it.version)
                            .put("acceptanceNoticePending", true)
                        offer.put("auto", true).put("autoReadyAt", it.runReadyAt)
                        changed = true
                    }
                    "accepted"
                }
            }.also {
                // Status is written only when it differs, so replaying the same replies leaves
                // changed false.
                if (offer.optString("status") != it) {
                    offer.put("status", it)
                    changed = true
                }
            }
        }
        // Compares the serialized JSON, so an equal catalog is not counted as a change.
        if (completeCatalog && cfg.optJSONArray("remoteFolders")?.toString() != catalog.toString()) {
            cfg.put("remoteFolders", catalog)
            changed = true
        }
        return changed
    }

    fun safeName(value: String, fallback: String): String = SyncAcceptedFolderRun.safeName(value, fallback)

    /**
     * Results follow the order of eligible; ids with no folder, no offer or no pending run are
     * dropped.
     */
    fun acceptedRuns(
        cfg: JSONObject,
        eligible: List<String> = SyncRunnableFolders.ids(cfg)
    ): List<SyncAcceptedFolderRun.Pending> {
        if (eligible.isEmpty()) return emptyList()
        val folders = SyncFolders.list(cfg).associateBy { it.id }
        return eligible.mapNotNull { folders[it]?.let { folder -> acceptedRun(cfg, folder) } }
    }

    private fun acceptedRun(
        cfg: JSONObject,
        folder: SyncFolders.Folder
    ): SyncAcceptedFolderRun.Pending? {
        val offer = cfg.optJSONObject("folderOffers")?.optJSONObject(folder.id) ?: return null
        // Offers belonging to another peer never produce a run.
        if (offer.optString("pair") != SyncPeers.selected(cfg)) return null
        val mapping = SyncAcceptedFolderRun.Mapping(
            folder.id, folder.remoteId, offer.optString("status"),
            offer.optString("acceptanceNoticeVersion"), folder.received
        )
        return mapping.pendingRun(offer.optBoolean("auto"), offer.optLong("autoReadyAt"))
    }

    /**
     * Returns false if sync is disabled (it defaults to enabled), the id is not runnable, there is
     * no pending run, or canClaim refuses; otherwise it clears "auto" before returning true.
     */
    fun claimRun(
        cfg: JSONObject,
        id: String,
        version: String,
        now: Long,
        automatic: Boolean
    ): Boolean {
        if (!cfg.optBoolean("syncEnabled", true) ||
            !SyncRunnableFolders.ids(cfg, listOf(id)).contains(id)) return false
        val run = acceptedRuns(cfg, listOf(id)).singleOrNull() ?: return false
        if (!run.canClaim(version, now, automatic)) return false
        consumeRun(cfg, id)
        return true
    }

    fun consumeRun(cfg: JSONObject, id: String) {
        cfg.optJSONObject("folderOffers")?.optJSONObject(id)?.put("auto", false)
    }

    /**
     * Not read-only: clears the pending flag of each notice it returns.
     */
    fun claim(cfg: JSONObject): List<String> = claimNotices(cfg).map(SyncAcceptedFolderRun.Notice::message)

    /**
     * Read-only; any() stops at the first pending notice.
     */
    fun hasPendingNotices(cfg: JSONObject): Boolean = pendingNotices(cfg).any()

    /**
     * The sequence is lazy, so each offer's flag is cleared as its notice is produced; toList
     * forces the whole pass.
     */
    fun claimNotices(cfg: JSONObject): List<SyncAcceptedFolderRun.Notice> =
        pendingNotices(cfg).map { (offer, notice) ->
            offer.put("acceptanceNoticePending", false)
            notice
        }.toList()

    private fun pendingNotices(
        cfg: JSONObject
    ): Sequence<Pair<JSONObject, SyncAcceptedFolderRun.Notice>> {
        val peer = SyncPeers.selected(cfg)
        val offers = cfg.optJSONObject("folderOffers") ?: return emptySequence()
        // The folder list is built only if some offer passes the peer and pending checks.
        val folders by lazy { SyncFolders.list(cfg).associateBy { it.id } }
        val peerName = cfg.optJSONObject("peer")?.optString("name").orEmpty()
        return offers.keys().asSequence().mapNotNull { id ->
            val offer = offers.getJSONObject(id)
            if (offer.optString("pair") != peer || !offer.optBoolean("acceptanceNoticePending")) {
                return@mapNotNull null
            }
            // The folder is found by the offer's "id" field, not by its key in folderOffers;
            // received folders are not excluded here but their flag goes to Mapping.
            val folder = folders[offer.optString("id")] ?: return@mapNotNull null
            val mapping = SyncAcceptedFolderRun.Mapping(
                folder.id, folder.remoteId, offer.optString("status"),
                offer.optString("acceptanceNoticeVersion"), folder.received
            )
            // Offers whose mapping gives no notice are dropped and keep their pending flag.
            mapping.pendingNotice(true, peerName, folder.name)?.let { offer to it }
        }
    }
}
