/*
 * Filters accepted folder pairings into Pending runs and Notices. A Mapping counts only when not
 * received, its status is "accepted" and its id, destination and version are non-blank. A Pending
 * run is claimable when armed and its version matches; automatic claims must also wait until
 * readyAt.
 */
package app.iso.gk.sync

object SyncAcceptedFolderRun {
    const val STALE = "This pairing has changed or was already submitted. Use the folder’s Run button to run it again."

    /**
     * Strips control and bidirectional override characters, trims, caps the length at 160 and
     * falls back when blank, so "  " gives the fallback.
     */
    fun safeName(value: String, fallback: String): String =
        value.filterNot { it.isISOControl() || it in '\u202A'..'\u202E' || it in '\u2066'..'\u2069' }
            .trim().take(160).ifBlank { fallback }

    data class Mapping(
        val folderId: String,
        val destination: String,
        val status: String,
        val version: String,
        val received: Boolean
    ) {
        private val accepted: Boolean
            get() = !received && status == "accepted" &&
                folderId.isNotBlank() && destination.isNotBlank() && version.isNotBlank()

        fun pendingRun(armed: Boolean, readyAt: Long): Pending? =
            if (accepted) Pending(folderId, version, armed, readyAt) else null

        fun pendingNotice(pending: Boolean, peerName: String, folderName: String): Notice? =
            if (pending && accepted) {
                val peer = safeName(peerName, "Paired device")
                val folder = safeName(folderName, "Folder")
                Notice(folderId, version, "$peer accepted the pairing for $folder.")
            } else null
    }

    data class Pending(val folderId: String, val version: String, val armed: Boolean, val readyAt: Long) {
        /**
         * Both times are clamped at zero: readyAt 500 with now 200 gives 300, and now 900 gives 0.
         */
        fun waitMillis(now: Long): Long =
            (readyAt.coerceAtLeast(0) - now.coerceAtLeast(0)).coerceAtLeast(0)

        fun canClaim(expectedVersion: String, now: Long, automatic: Boolean): Boolean =
            armed && version == expectedVersion && (!automatic || waitMillis(now) == 0L)
    }

    data class Notice(val folderId: String, val version: String, val message: String)

    fun readyAt(now: Long): Long = now.coerceAtLeast(0)

    /**
     * Takes the first armed entry already due, in list order, otherwise the armed entry with the
     * earliest readyAt, or null.
     */
    fun next(candidates: List<Pending>, now: Long): Pending? =
        candidates.filter { it.armed }.let { armed ->
            armed.firstOrNull { it.waitMillis(now) == 0L } ?: armed.minByOrNull { it.readyAt }
        }
}
