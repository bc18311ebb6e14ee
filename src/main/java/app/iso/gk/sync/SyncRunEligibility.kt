/*
 * Decides which folder mappings of a peer may be run now. Mapping.canRun holds the fixed
 * conditions. select filters rows of any type through an adapter, and also requires the peer to
 * match, the id to be requested when a list is given, the pair not to be in flight, and the id to
 * be seen for the first time. ids is the shortcut for plain Mapping rows, and alreadyRunning tells
 * whether every requested id is already in flight.
 */
package app.iso.gk.sync

object SyncRunEligibility {
    const val ALREADY_RUNNING = "This folder sync is already running. Its progress is shown below."
    const val CATEGORY_DISABLED = "Turn on a Sync category for this device before running this folder."

    data class Key(val peerId: String, val mappingId: String)

    data class Mapping(
        val peerId: String,
        val id: String,
        val remoteId: String,
        val enabled: Boolean,
        val consent: String,
        val valid: Boolean = true,
        val categoryEnabled: Boolean = true
    ) {
        /**
         * Consent must equal "accepted" exactly, and every id must be non-blank.
         */
        val canRun: Boolean
            get() = peerId.isNotBlank() && id.isNotBlank() && remoteId.isNotBlank() &&
                enabled && categoryEnabled && consent == "accepted" && valid
    }

    /**
     * The match against the enum entry names is exact and case-sensitive.
     */
    fun supportsMode(mode: String): Boolean =
        SyncPlan.Mode.entries.any { it.name == mode }

    /**
     * An empty request is never treated as already running.
     */
    fun alreadyRunning(peer: String, requested: List<String>, inFlight: Set<Key>): Boolean =
        requested.isNotEmpty() && requested.all { Key(peer, it) in inFlight }

    fun ids(
        peerId: String,
        mappings: List<Mapping>,
        requested: List<String>? = null,
        inFlight: Set<Key> = emptySet()
    ): List<String> =
        select(peerId, mappings, requested, inFlight) { it }.map(Mapping::id)

    // Selects rows of any type by mapping each one to a Mapping; each mapping id is taken once.
    internal fun <T> select(
        peerId: String,
        mappings: List<T>,
        requested: List<String>? = null,
        inFlight: Set<Key> = emptySet(),
        eligibility: (T) -> Mapping
    ): List<T> {
        if (peerId.isBlank()) return emptyList()
        // A null list means no id filter, but an empty list selects nothing.
        val wanted = requested?.toSet()
        val selected = LinkedHashSet<String>()
        return mappings.filter { row ->
            val mapping = eligibility(row)
            // selected.add comes last, so only rows that pass every other check claim their id,
            // and the first such row in list order wins.
            mapping.peerId == peerId && mapping.canRun && (wanted == null || mapping.id in wanted) &&
                Key(peerId, mapping.id) !in inFlight && selected.add(mapping.id)
        }
    }
}
