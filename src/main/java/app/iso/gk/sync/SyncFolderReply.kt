/*
 * Decides how a sync folder offer changes when a peer's reply arrives, and returns one of the four
 * Update outcomes. The transition function checks the peer first, then the revision, and then
 * branches on the reply status: removals, pending or declined replies, and accepted replies that
 * must pass syncAcceptedDestinationMatches. The lambdas run only on the paths that need them, so
 * the advertised destinations, the option comparison and the acceptance version are computed
 * lazily.
 */
package app.iso.gk.sync

object SyncFolderReply {
    data class Offer(
        val peer: String,
        val revision: String?,
        val destination: String,
        val mode: String,
        val status: String,
    )

    data class Reply(
        val peer: String?,
        val revision: String,
        val status: String,
        val destination: String,
        val mode: String,
        val twoWayDeletion: Boolean?,
    )

    data class Acceptance(
        val version: String,
        val runReadyAt: Long,
    )

    sealed interface Update {
        data object Keep : Update

        data object Remove : Update

        data class Accept(
            val destination: String,
            val newAcceptance: Acceptance?,
        ) : Update

        data class Review(val status: String) : Update
    }

    fun transition(
        offer: Offer,
        reply: Reply,
        lastAcceptance: String,
        now: Long,
        advertised: () -> Set<String>,
        optionsMatch: () -> Boolean,
        acceptanceVersion: () -> String,
    ): Update {
        // A null reply peer counts as a match. Only a blank offer peer or a differently named
        // reply peer stops here.
        if (
            offer.peer.isBlank() ||
            (reply.peer != null && reply.peer != offer.peer)
        ) return Update.Keep
        // An offer with no revision matches any reply revision.
        val matchingRevision =
            offer.revision == null || reply.revision == offer.revision
        if (reply.status == "removed") {
            // A removal without a destination is judged by the revision alone.
            val destinationMatches =
                if (reply.destination.isBlank()) {
                    matchingRevision
                } else {
                    reply.destination == offer.destination
                }
            return if (destinationMatches) Update.Remove else Update.Keep
        }
        // Removals return before this check, so a removal whose destination matches still applies
        // when the revisions differ.
        if (!matchingRevision) return Update.Keep
        if (reply.status == "pending" || reply.status == "declined") {
            // Once an offer is accepted, a later pending or declined reply with the same revision
            // does not demote it.
            return if (offer.status == "accepted") {
                Update.Keep
            } else {
                Update.Review(reply.status)
            }
        }
        if (
            reply.status != "accepted" ||
            !syncAcceptedDestinationMatches(
                destination = reply.destination,
                advertisedDestinations = advertised(),
                offeredMode = offer.mode,
                acceptedMode = reply.mode,
                optionsMatch = optionsMatch(),
                acceptedTwoWayDeletion = reply.twoWayDeletion,
            )
        ) {
            return Update.Keep
        }
        // A new acceptance is only recorded when its version changed.
        val version = acceptanceVersion()
        // If lastAcceptance and version are both "v1", the result is Accept with a null
        // newAcceptance, so no new run is scheduled. With "v2", runReadyAt comes from
        // SyncAcceptedFolderRun.readyAt(now).
        val acceptance =
            if (version == lastAcceptance) {
                null
            } else {
                Acceptance(
                    version = version,
                    runReadyAt = SyncAcceptedFolderRun.readyAt(now),
                )
            }
        return Update.Accept(
            destination = reply.destination,
            newAcceptance = acceptance,
        )
    }
}
