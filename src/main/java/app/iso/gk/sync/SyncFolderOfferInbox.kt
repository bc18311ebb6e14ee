/*
 * Turns an incoming folder offer and any stored entry into an Update of status and flags. update
 * checks the stored status first, then calls requiresReview, which fills the fields the offer does
 * not carry from the previous policy before handing both policies to SyncFolderOfferReview.
 */
package app.iso.gk.sync

object SyncFolderOfferInbox {

    data class Existing(val policy: SyncFolderOfferReview.Policy, val status: String, val retryToken: String)

    data class Offer(
        val policy: SyncFolderOfferReview.Policy,
        val carriesPolicy: Boolean,
        val carriesDestination: Boolean,
        val retryToken: String,
    )

    data class Update(
        val status: String,
        val opensReview: Boolean = false,
        val keepApproved: Boolean = false,
        val retryChanged: Boolean = false,
        val notify: Boolean = false,
    )

    // The remote is only reported when it is set, was not received and a cloud epoch is known.
    fun supersededSource(remote: String, received: Boolean, cloudEpoch: String): String? =
        remote.takeUnless { it.isBlank() || received || cloudEpoch.isBlank() }

    /**
     * A removed entry stays removed, and with no stored entry review always opens. For example, an
     * accepted entry whose offer carries a new mode becomes pending, with opensReview,
     * keepApproved and notify all true.
     */
    fun update(existing: Existing?, offer: Offer): Update {
        if (existing?.status == "removed") return Update(status = "removed")
        val retryChanged = offer.retryToken.isNotBlank() &&
            offer.retryToken != existing?.retryToken
        val reviewRequired = existing == null ||
            requiresReview(existing.policy, offer)
        // checkNotNull cannot fail here, since reviewRequired is true whenever existing is null.
        val status = if (reviewRequired) "pending" else checkNotNull(existing).status
        return Update(
            status = status,
            opensReview = reviewRequired,
            keepApproved = reviewRequired && existing?.status == "accepted",
            retryChanged = retryChanged,
            notify = status == "pending" && (reviewRequired || retryChanged),
        )
    }

    /**
     * Fields the offer does not carry keep their previous values, so they never count as changes;
     * revision always comes from the offer.
     */
    fun requiresReview(
        previous: SyncFolderOfferReview.Policy,
        offer: Offer,
    ): Boolean =
        SyncFolderOfferReview.requiresReview(
            previous,
            offer.policy.copy(
                mode = if (offer.carriesPolicy) offer.policy.mode else previous.mode,
                twoWayDeletion = if (offer.carriesPolicy) offer.policy.twoWayDeletion else previous.twoWayDeletion,
                options = if (offer.carriesPolicy) offer.policy.options else previous.options,
                requestedDestination =
                    if (offer.carriesDestination) offer.policy.requestedDestination else previous.requestedDestination,
            ),
        )
}
