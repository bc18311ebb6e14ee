/*
 * Finds which folder a receiving pair is bound to, and which folder an edit may rebind it to. A
 * caller-supplied extractor reads a Binding from each item, so any folder type works. Edit starts
 * from the current match and fails if the pair no longer exists.
 */
package app.iso.gk.sync

/** Pure receiver-side destination selection and editability rules for folder metadata. */
object SyncReceivingDestination {
    data class Binding(val localId: String, val sourceId: String, val receiving: Boolean)

    fun <T> current(
        folders: List<T>, sourceId: String, destinationId: String, binding: (T) -> Binding,
    ): T? = if (sourceId.isBlank() || destinationId.isBlank()) null else folders.firstOrNull {
        val item = binding(it)
        item.receiving && item.localId == destinationId && item.sourceId == sourceId
    }

    fun <T> edit(
        folders: List<T>, sourceId: String, destinationId: String, requestedId: String, binding: (T) -> Binding,
    ): T {
        val current = current(folders, sourceId, destinationId, binding)
            ?: error("This folder pair was removed. Ask the sender to share it again.")
        // A blank request, or one naming the current destination, keeps the existing folder.
        if (requestedId.isBlank() || requestedId == destinationId) return current
        return folders.firstOrNull {
            val item = binding(it)
            // A target qualifies if it is unbound (blank sourceId) or already receiving from this
            // same source; a folder receiving from another source is rejected.
            item.localId == requestedId && (item.sourceId.isBlank() || item.receiving && item.sourceId == sourceId)
        } ?: error("The requested destination is no longer available. Ask the sender to edit the pair again.")
    }
}
