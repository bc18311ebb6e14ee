/*
 * Identifies a reviewed request by peer and id; revision marks which version was reviewed.
 */
package app.obvoto.shared.screens

internal data class SyncRequestReviewKey(
    val peer: String,
    val id: String,
    val revision: String,
) {
    fun sameRequest(other: SyncRequestReviewKey): Boolean = peer == other.peer && id == other.id

    fun <T> latestIn(requests: Iterable<T>, key: (T) -> SyncRequestReviewKey): T? =
        requests.firstOrNull { sameRequest(key(it)) }

    /**
     * Throws IllegalStateException unless revision is non-blank and current matches in all three
     * fields, so a newer revision fails.
     */
    fun requireCurrent(current: SyncRequestReviewKey?) {
        check(revision.isNotBlank() && current == this) {
            "The folder invitation changed or is no longer available. Review it before choosing a destination."
        }
    }
}
