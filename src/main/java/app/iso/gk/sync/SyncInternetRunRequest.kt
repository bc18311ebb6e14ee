/*
 * Holds a request to run Sync for a set of folders, stamped with its creation time in
 * milliseconds. readOrSkip decodes a stored map, validates it, and returns null for malformed or
 * stale requests; fields produces the map that readOrSkip reads back. admission checks the
 * requested folders against the currently eligible ones and saves their policies in an Admission.
 * Its checks compare those saved policies and the pairing with the current state.
 */
package app.iso.gk.sync

import java.util.concurrent.CancellationException

class SyncInternetRunRequest private constructor(
    val folders: List<String>,
    val created: Long
) {
    fun fields(): Map<String, Any?> = mapOf("folders" to folders, "created" to created)

    /**
     * True when the request is at most 15 seconds old; a created time in the future also counts as
     * recent.
     */
    fun recentlyRequested(now: Long): Boolean = now - created <= 15 * 1_000L

    /**
     * Returns null unless every requested folder is eligible. For example, requested {a,b} with
     * eligible [b,c] admits only [b], so the size differs and the result is null. The result keeps
     * eligible's order.
     */
    fun admit(eligible: List<String>): List<String>? {
        val requested = folders.toSet()
        val admitted = eligible.filter(requested::contains).distinct()
        return admitted.takeIf { it.size == requested.size }
    }

    fun admission(pairId: String, eligible: Map<String, SyncQueuedRun.Policy>): Admission? {
        val admitted = admit(eligible.keys.toList()) ?: return null
        // Pairs each admitted folder, in eligible's order, with its policy as seen at admission.
        return Admission(pairId, linkedMapOf<String, SyncQueuedRun.Policy>().apply {
            admitted.forEach { folder -> put(folder, eligible.getValue(folder)) }
        })
    }

    class Admission(
        private val pairId: String,
        private val policies: Map<String, SyncQueuedRun.Policy>
    ) {
        val folders: List<String> get() = policies.keys.toList()

        fun requirePair(currentPair: String) {
            check(currentPair == pairId) { "The device pairing changed" }
        }

        fun policy(folder: String): SyncQueuedRun.Policy =
            checkNotNull(policies[folder]) { "Folder was not approved for this Sync request" }

        fun requirePolicy(
            currentPair: String,
            folder: String,
            current: SyncQueuedRun.Policy
        ) {
            requirePair(currentPair)
            SyncQueuedRun.requireCurrentPolicy(policy(folder), current)
        }

        /**
         * Fails if the pairing changed or if any folder's policy was added, dropped or altered
         * since admission.
         */
        fun revalidate(currentPair: String, current: Map<String, SyncQueuedRun.Policy>) {
            requirePair(currentPair)
            check(current == policies) { "Folder settings changed; review the Sync request" }
        }
    }

    companion object {
        fun create(folders: List<String>, created: Long): SyncInternetRunRequest {
            require(created >= 0) { "Invalid Sync request time" }
            require(folders.size in 1..1000 && folders.all(String::isNotBlank)) {
                "Invalid folder request"
            }
            // Duplicates are removed after the size check, so a list of up to 1000 entries with
            // repeats still passes.
            return SyncInternetRunRequest(folders.distinct(), created)
        }

        fun readOrSkip(now: Long, decode: () -> Map<String, Any?>): SyncInternetRunRequest? =
            try {
                val fields = decode()
                val folders = (fields["folders"] as? List<*> ?: error("Missing folders"))
                    .map { it as? String ?: error("Invalid folder request") }
                // Int values are widened to Long, so either numeric type decodes.
                val created = when (val value = fields["created"]) {
                    is Long -> value
                    is Int -> value.toLong()
                    else -> error("Invalid Sync request time")
                }
                create(folders, created).also {
                    // Accept up to one minute of clock skew and requests at most one day old
                    val age = now - created
                    check(now >= 0 && age in -60_000L..24 * 60 * 60 * 1_000L) {
                        "Sync request expired"
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
    }
}
