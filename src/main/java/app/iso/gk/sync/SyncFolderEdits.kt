/*
 * Validates a user's draft of a folder pair, writes it into the config, and renews the folder's
 * offer to the peer only when the edit changes terms that need review. `save` runs every check
 * before writing, so a rejected draft leaves `cfg` untouched. It then compares review policies
 * built from the old and new effective options to decide whether to renew. `saveDefaults` applies
 * the same comparison to every peer's locally owned folders that follow the shared defaults.
 * `renewOffer` marks an offer for acceptance again.
 */
package app.iso.gk.sync

import java.util.UUID
import org.json.JSONObject

/** Saves user edits and renews acceptance only when peer behavior can change. */
internal object SyncFolderEdits {
    data class Result(val enabledChanged: Boolean, val needsAcceptance: Boolean)

    fun save(cfg: JSONObject, draft: SyncFolders.Folder): Result {
        /**
         * A null schedule skips this check, and the range 0..24 includes both ends.
         */
        draft.scheduleHours?.let { require(it in 0..24) { "Choose 0 to 24 hours" } }
        require(draft.displayName.trim().isNotBlank()) { "Enter a folder pair name" }
        val folders = SyncFolders.list(cfg)
        val current = checkNotNull(folders.firstOrNull { it.id == draft.id }) {
            "This folder pair was removed"
        }
        /**
         * Tool-managed folders must keep two-way mode and their current destination and path.
         */
        if (current.tool.isNotBlank()) require(
            draft.mode == "TWO_WAY" &&
                draft.remoteId == current.remoteId &&
                draft.path == current.path
        ) {
            "Tool sync uses two-way records and its accepted profile"
        }
        /**
         * All of these checks come before the write below, so a failure here leaves the stored
         * folders as they were.
         */
        SyncFolderEditPolicy.requireSave(
            current.received,
            SyncFolderCloud.pending(cfg, current.id),
            settings(current),
            settings(draft)
        )
        /**
         * Worked out from the stored folder, before any edit applies.
         */
        val policyOwnedByPeer = SyncFolderEditPolicy.managedByPeer(current.received)
        if (draft.connection != current.connection) {
            check(current.tool.isBlank()) { "This tool manages the folder's connection" }
            require(SyncConnectionChoices.allowsFolderOverride(draft.connection)) {
                "Choose a supported connection"
            }
        }
        /**
         * Fields not listed here, such as path, tool and enabled, keep their stored values.
         */
        val updated = current.copy(
            remoteId = draft.remoteId,
            mode = draft.mode,
            connection = draft.connection,
            displayName = draft.displayName.trim(),
            options = draft.options,
            useDefaults = draft.useDefaults,
            scheduleHours = draft.scheduleHours,
            nextScheduledAt = if (draft.scheduleHours != current.scheduleHours) {
                // The next run is recomputed only when the hours change, starting from now. For
                // example, going from 6 to 12 hours reschedules, while keeping 6 keeps the stored
                // time.
                SyncScheduleRules.nextAfter(
                    System.currentTimeMillis(),
                    SyncSchedule.effective(cfg, draft)
                )
            } else current.nextScheduledAt
        )
        /**
         * Both sides use their own effective options, so a change in defaults-versus-own-options
         * counts as a change in terms.
         */
        val terms = SyncFolderOfferReview.changes(
            policy(current, SyncOptionsJson.effective(cfg, current)),
            policy(updated, SyncOptionsJson.effective(cfg, updated))
        )
        val destinationChanged = terms.destinationChanged
        /**
         * When the peer owns the policy, no offer is renewed and `needsAcceptance` stays false.
         */
        val policyChanged = !policyOwnedByPeer && terms.requiresReview

        // A changed destination is cleared locally until the peer accepts it.
        SyncFolders.write(cfg, folders.map { folder ->
            if (folder.id != draft.id) return@map folder
            // The new destination is sent to the peer as `requestedDestination` only when the
            // policy also changed.
            updated.copy(remoteId = if (destinationChanged) "" else updated.remoteId)
        })
        val offers = cfg.optJSONObject("folderOffers") ?: JSONObject()
        /**
         * This can stay null when there is no existing offer and nothing needs review. The name
         * update below is then skipped.
         */
        var offer = offers.optJSONObject(draft.id)
        if (policyChanged) {
            if (offer == null) {
                // A new offer is tied to the currently selected peer and starts as not default and
                // not automatic.
                offer = JSONObject()
                    .put("id", draft.id)
                    .put("pair", SyncPeers.selected(cfg))
                    .put("default", false)
                    .put("auto", false)
                offers.put(draft.id, offer)
            }
            renewOffer(offer!!)
            if (destinationChanged) {
                offer.put("requestedDestination", draft.remoteId)
            }
            cfg.put("folderOffers", offers)
        }
        /**
         * An existing offer gets the current name even when nothing else changed.
         */
        offer?.put("name", updated.name)
        return Result(current.enabled != draft.enabled, policyChanged)
    }

    fun saveDefaults(cfg: JSONObject, options: SyncOptions) {
        // The old defaults are read before the new ones are stored, so the comparison below sees
        // both.
        val oldDefaults = SyncOptionsJson.read(cfg.optJSONObject("syncDefaults"))
        // Equal defaults return early, so no offer gets a new revision.
        if (oldDefaults == options) return

        for (peer in SyncPeers.ids(cfg)) {
            SyncPeers.update(cfg, peer) { paired ->
                val offers = paired.optJSONObject("folderOffers") ?: return@update
                for (folder in SyncFolders.list(paired)) {
                    // Only locally created, non-tool folders that follow the defaults depend on
                    // them.
                    if (folder.received || !folder.useDefaults ||
                        folder.tool.isNotBlank()
                    ) continue
                    val offer = offers.optJSONObject(folder.id) ?: continue
                    // The offer must belong to this peer and not be removed.
                    if (offer.optString("pair") != peer ||
                        offer.optString("status") == "removed"
                    ) continue
                    if (!SyncFolderOfferReview.requiresReview(
                            policy(folder, oldDefaults),
                            policy(folder, options)
                        )
                    ) continue
                    renewOffer(offer)
                }
            }
        }
        // Stored last, after every affected offer has been renewed.
        cfg.put("syncDefaults", options.json())
    }

    private fun settings(folder: SyncFolders.Folder) = SyncFolderEditPolicy.Settings(
        mode = folder.mode,
        destination = folder.remoteId,
        connection = folder.connection,
        options = folder.options,
        useDefaults = folder.useDefaults,
        scheduleHours = folder.scheduleHours
    )

    /**
     * The two-way flag comes from the mode itself, and the last argument is always null here.
     */
    private fun policy(folder: SyncFolders.Folder, options: SyncOptions) =
        SyncFolderOfferReview.Policy(
            folder.mode,
            folder.mode == "TWO_WAY",
            options,
            folder.remoteId,
            null
        )

    private fun renewOffer(offer: JSONObject) {
        // Each renewal writes a fresh random revision and puts the offer back to pending, with
        // auto and the acceptance notice off.
        offer.put("revision", UUID.randomUUID().toString())
            .put("status", "pending")
            .put("auto", false)
            .put("acceptanceNoticePending", false)
    }
}
