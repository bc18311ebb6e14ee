/*
 * Builds and reads the "ping" messages that exchange folder offers, Cloud changes and acceptances
 * between devices as plain string-keyed maps. `runRequest` and `request` build the outgoing
 * message. `respond` handles it on the receiving device by reading each section through `rows` and
 * passing it to the caller's callbacks in a fixed order. `applyReply` consumes the answer on the
 * sending device. The generic `Rows` type leaves the row format to the callers, and the shared
 * private keys tie both sides together.
 */
package app.iso.gk.sync

object SyncFolderControl {
    const val runFoldersKey = "runFolders"

    private const val operation = "ping"
    private const val repliesKey = "folderReplies"
    private const val foldersKey = "folders"
    private const val handoffsKey = "folderCloudChanges"
    private const val acceptedRepliesKey = "acceptedFolderReplies"
    private const val acceptedDestinationsKey = "acceptedFolderDestinations"
    private const val offersKey = "offers"
    const val deliveryRetryMillis = 1500L

    data class Acceptance<Rows : Any>(val replies: Rows, val destinations: Rows)

    fun <Rows : Any> runRequest(ids: Rows): Map<String, Any> = mapOf(
        "op" to operation, runFoldersKey to ids
    )

    fun <Rows : Any> request(
        offers: Rows, handoffs: Rows, acceptance: Acceptance<Rows>? = null
    ): Map<String, Any> = buildMap {
        put("op", operation)
        put(offersKey, offers)
        put(handoffsKey, handoffs)
        /**
         * Without an acceptance both keys are left out entirely, so the `rows` lookup that
         * `respond` makes for them must cope with missing keys.
         */
        if (acceptance != null) {
            put(acceptedRepliesKey, acceptance.replies)
            put(acceptedDestinationsKey, acceptance.destinations)
        }
    }

    fun runIds(values: List<*>): List<String> {
        // An empty list or one over 1000 entries is rejected outright. Duplicates are dropped only
        // after validation, so ["a","a"] passes and returns ["a"].
        require(values.size in 1..1000) { "Invalid folder run request" }
        return values.map { value ->
            require(value is String && value.isNotBlank()) { "Invalid folder in run request" }
            value
        }.distinct()
    }

    fun <Rows : Any, Peer : Any> respond(
        rows: (String) -> Rows,
        learnControl: () -> Unit,
        receiveHandoffs: (Rows) -> Unit,
        receiveOffers: (Rows) -> Rows,
        currentPeer: () -> Peer,
        destinations: (Peer) -> Rows,
        outgoingHandoffs: (Peer) -> Rows,
        controlFields: (Peer) -> Map<String, Any>,
        receiveAcceptance: (Rows, Rows) -> Unit = { _, _ -> }
    ): Map<String, Any> {
        // Incoming control, Cloud changes and acceptances are applied before offers are answered.
        // `currentPeer` is read only after all of them, so the replies, destinations and outgoing
        // changes reflect what was just received.
        learnControl()
        receiveHandoffs(rows(handoffsKey))
        receiveAcceptance(rows(acceptedRepliesKey), rows(acceptedDestinationsKey))
        val replies = receiveOffers(rows(offersKey))
        val peer = currentPeer()
        // `controlFields` is merged last with `+`, so any key it shares with the three fixed
        // entries replaces that entry's value.
        return mapOf(
            repliesKey to replies, foldersKey to destinations(peer),
            handoffsKey to outgoingHandoffs(peer)
        ) + controlFields(peer)
    }

    fun <Rows : Any> applyReply(
        rows: (String) -> Rows?, empty: Rows, welcomeFolders: Rows,
        learnControl: () -> Unit,
        receiveHandoffs: (Rows) -> Unit,
        receiveReplies: (Rows, Rows) -> Unit
    ) {
        learnControl()
        // Missing sections fall back to `empty`, except the folder list, which falls back to
        // `welcomeFolders`.
        receiveHandoffs(rows(handoffsKey) ?: empty)
        receiveReplies(rows(repliesKey) ?: empty, rows(foldersKey) ?: welcomeFolders)
    }
}
