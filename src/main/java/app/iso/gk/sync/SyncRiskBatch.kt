/*
 * Validates and holds one batch of files for a single approval, each file identified by path, hash
 * and size, and builds the map messages that offer the batch, wait on it, and query or answer its
 * status. The constructor rejects an empty, oversized or malformed batch. permits then matches
 * only exact identities from the batch.
 */
package app.iso.gk.sync

import kotlin.text.Regex

/** The wire format for one explicit approval of a batch of files. */
class SyncRiskBatch(files: List<File>) {
    data class File(val path: String, val hash: String, val size: Long) {
        fun fields(): Map<String, Any> = mapOf("path" to path, "hash" to hash, "size" to size)
    }

    init {
        require(files.size in 1..maxFiles) { "Invalid Sync file approval count" }
        require(files.all {
            SyncPlan.validPath(it.path) && sha256.matches(it.hash) && it.size >= 0
        }) { "Invalid file in Sync approval batch" }
    }

    /**
     * Identical entries collapse into one, and toSet keeps first-seen order, so files may be
     * shorter than the input while keeping its order.
     */
    private val identities = files.toSet()
    val files = identities.toList()

    fun offerFields(): Map<String, Any> = mapOf("op" to "riskOffer", "files" to files.map(File::fields))
    fun permits(path: String, hash: String, size: Long): Boolean = File(path, hash, size) in identities

    companion object {
        const val maxFiles = 10_000
        const val approvalMillis = 10 * 60_000L
        const val waitMillis = 11 * 60_000L
        val waitFields = mapOf("op" to "riskWait")
        fun statusFields(request: String): Map<String, String> = mapOf("op" to "riskStatus", "request" to request)
        fun offered(request: String): Map<String, String> = mapOf("request" to request, "decision" to "pending")

        fun statusReply(request: String, expected: String, current: () -> String): Map<String, String> {
            // A mismatched request id throws before current is ever called.
            require(request == expected) { "Invalid Sync file approval request" }
            return mapOf("decision" to current())
        }

        fun read(count: Int, field: (Int) -> File): SyncRiskBatch {
            // The count is checked before any field is read, so a bad count never calls field.
            require(count in 1..maxFiles) { "Invalid Sync file approval count" }
            return SyncRiskBatch(List(count) { field(it) })
        }

        fun forActions(actions: List<SyncPlan.Action>): SyncRiskBatch =
            SyncRiskBatch(actions.map { File(it.target, it.hash, it.size) })

        private val sha256 = Regex("[0-9a-f]{64}")
    }
}
