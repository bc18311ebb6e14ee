/*
 * Compares a stored policy with an incoming one field by field, and reports whether the
 * destination moved and whether review is needed.
 */
package app.iso.gk.sync

object SyncFolderOfferReview {

    data class Policy(
        val mode: String,
        val twoWayDeletion: Boolean?,
        val options: SyncOptions,
        val requestedDestination: String,
        val revision: String?,
    )

    data class Change(val destinationChanged: Boolean, val requiresReview: Boolean)

    fun changes(previous: Policy, incoming: Policy): Change {
        val destinationChanged = previous.requestedDestination !=
            incoming.requestedDestination
        val requiresReview = destinationChanged ||
            previous.mode != incoming.mode ||
            previous.twoWayDeletion != incoming.twoWayDeletion ||
            previous.options != incoming.options ||
            (incoming.revision != null && incoming.revision != previous.revision.orEmpty())
        return Change(destinationChanged, requiresReview)
    }

    fun requiresReview(previous: Policy, incoming: Policy): Boolean =
        changes(previous, incoming).requiresReview
}
