/*
 * Validates a selection of folder pairs and groups it into batches, received folders apart from
 * local ones. batches is the shared core; revalidateRemote and receiverTargets both call it and
 * then accept only a single batch with remoteCloud set, so a mixed or purely local selection
 * fails.
 */
package app.iso.gk.sync

object SyncRunRequest {

    data class Folder(
        val id: String,
        val remoteId: String,
        val received: Boolean,
        val enabled: Boolean,
    )

    data class Batch(
        val remoteCloud: Boolean,
        val localIds: List<String>,
        val targetIds: List<String>,
    ) {
        /**
         * Targets are sorted so the label ignores selection order: runner "r" with targets [b, a]
         * gives "request:r:a,b".
         */
        fun dedupLabel(runner: String): String =
            "request:$runner:${targetIds.sorted().joinToString(",")}"
    }

    // Received folders target their remote ids; local folders keep their local ids.
    fun batches(folders: List<Folder>, ids: List<String>): List<Batch> {
        require(ids.isNotEmpty()) { "Enable a folder pair first" }
        val byId = folders.associateBy { it.id }
        // Duplicate ids collapse to one, while an unknown id, a disabled pair or a blank remoteId
        // stops the whole selection.
        val selected = ids.distinct().map { id ->
            val folder = byId[id]
                ?: error("Folder pair was removed")
            check(folder.enabled) { "Choose an enabled folder" }
            check(folder.remoteId.isNotBlank()) { "The paired folder is not linked yet" }
            folder
        }
        return selected.groupBy { it.received }.map { (cloud, group) ->
            Batch(
                remoteCloud = cloud,
                localIds = group.map { it.id },
                targetIds = group.map { if (cloud) it.remoteId else it.id }.distinct(),
            )
        }
    }

    fun revalidateRemote(admitted: List<Folder>, eligible: List<Folder>): Batch {
        // Data-class equality compares every field, so any flag or remote id that changed since
        // admission fails here.
        require(eligible.isNotEmpty() && eligible.toSet() == admitted.toSet()) {
            "Folder settings changed; review the Sync request"
        }
        return checkNotNull(batches(eligible, admitted.map { it.id }).singleOrNull()) {
            "Choose enabled received folders"
        }.also { check(it.remoteCloud) { "Choose enabled received folders" } }
    }

    // Only a single batch of received folders is accepted.
    fun receiverTargets(folders: List<Folder>, ids: List<String>): List<String> =
        checkNotNull(batches(folders, ids).singleOrNull()) {
            "Choose enabled received folders"
        }.also { check(it.remoteCloud) { "Choose enabled received folders" } }.targetIds
}
