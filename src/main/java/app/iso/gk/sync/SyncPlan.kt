/*
 * Computes the actions that sync a local and a remote listing, both keyed by relative path, for a
 * chosen Mode. build walks every path in sorted order and skips paths whose hashes already match.
 * It picks uploads, downloads, copies or recycles by mode. TWO_WAY also reads Seen hashes to tell
 * edits from deletions and to spot conflicts. The result keeps one action per side and target.
 */
package app.iso.gk.sync

object SyncPlan {
    enum class Mode(val label: String, val description: String) {
        TWO_WAY("Two-way", "Merge additions and edits in both directions. Recycle unchanged copies deleted on the other device. Conflicts keep both copies."),
        UPLOAD("Upload only", "Send this folder's additions and edits. Keep extra files on the other device."),
        DOWNLOAD("Download only", "Receive additions and edits. Keep extra files on this device."),
        MIRROR_UPLOAD("Upload mirror", "Make the other folder match this one. Recycle destination-only files."),
        MIRROR_DOWNLOAD("Download mirror", "Make this folder match the other one. Recycle local-only files."),
        BACKUP("Backup · add only", "Send new files. Never replace or delete an existing destination file."),
        BACKUP_DOWNLOAD("Receive backup · add only", "Receive new files. Never replace or delete an existing destination file.");
        val mirror get() = this == MIRROR_UPLOAD || this == MIRROR_DOWNLOAD

        /**
         * When node is true the direction flips, so each upload mode becomes its download
         * counterpart and the reverse; TWO_WAY maps to itself. When node is false the mode comes
         * back unchanged.
         */
        fun forLocalDevice(node: Boolean) = if (!node) this else when (this) {
            TWO_WAY -> TWO_WAY
            UPLOAD -> DOWNLOAD
            DOWNLOAD -> UPLOAD
            MIRROR_UPLOAD -> MIRROR_DOWNLOAD
            MIRROR_DOWNLOAD -> MIRROR_UPLOAD
            BACKUP -> BACKUP_DOWNLOAD
            BACKUP_DOWNLOAD -> BACKUP
        }

        // Download-direction modes invert which endpoint comes first.
        fun localEndpointFirst(cloudIsLocal: Boolean) = when (this) {
            TWO_WAY -> cloudIsLocal
            UPLOAD, MIRROR_UPLOAD, BACKUP -> cloudIsLocal
            DOWNLOAD, MIRROR_DOWNLOAD, BACKUP_DOWNLOAD -> !cloudIsLocal
        }
    }

    data class Entry(val path: String, val size: Long, val hash: String)
    /**
     * Hashes recorded for each side at an earlier sync, where null means that side had no entry;
     * only TWO_WAY reads them.
     */
    data class Seen(val local: String?, val remote: String?)
    enum class Kind { UPLOAD, DOWNLOAD, COPY_LOCAL, COPY_REMOTE, RECYCLE_LOCAL, RECYCLE_REMOTE }
    /**
     * For copies, expected is the hash the target side holds now, or null if it has none; for
     * recycles it is the entry's own hash.
     */
    data class Action(val kind: Kind, val source: String, val target: String, val hash: String, val size: Long, val expected: String?)

    /**
     * Accepts only relative forward-slash paths in which every segment is non-blank, is not . or
     * .., and does not use the reserved prefix; a//b and a/ both fail on their empty segment.
     */
    fun validPath(path: String) = path.isNotBlank() && path.length <= 1024 && !path.startsWith('/') &&
        !path.contains('\\') && !path.contains('\u0000') && path.split('/').all { it.isNotBlank() && it != "." && it != ".." && !it.startsWith(".obvoto-sync") }

    /**
     * && binds tighter than ||, so MIRROR_UPLOAD needs only accepted, while TWO_WAY also needs
     * twoWayDeletionAccepted; any other mode name gives false.
     */
    fun receiverCanRecycle(mode: String, accepted: Boolean, twoWayDeletionAccepted: Boolean) =
        accepted && (mode == "MIRROR_UPLOAD" || mode == "TWO_WAY" && twoWayDeletionAccepted)

    /**
     * Puts the first 12 hash characters before the extension: docs/r.pdf with hash
     * abcdef0123456789 becomes docs/r (sync conflict abcdef012345).pdf.
     */
    private fun conflict(e: Entry): String {
        val dir = e.path.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }
        val name = e.path.substringAfterLast('/'); val stem = name.substringBeforeLast('.', name); val ext = name.substringAfterLast('.', "")
        return "$dir$stem (sync conflict ${e.hash.take(12)})${if (ext.isEmpty()) "" else ".$ext"}"
    }

    fun build(local: Map<String, Entry>, remote: Map<String, Entry>, seen: Map<String, Seen>, mode: Mode): List<Action> {
        val out = mutableListOf<Action>()
        fun copy(k: Kind, e: Entry, to: String = e.path, expected: String? = null) { out += Action(k, e.path, to, e.hash, e.size, expected) }
        fun recycle(k: Kind, e: Entry) { out += Action(k, e.path, e.path, e.hash, e.size, e.hash) }
        for (path in (local.keys + remote.keys).sorted()) {
            // A single bad path throws and aborts the whole plan.
            if (!validPath(path)) throw IllegalArgumentException("Unsupported sync path")
            val l = local[path]; val r = remote[path]; val prior = seen[path]
            // Only hashes are compared, so a difference in size alone produces no action.
            if (l?.hash == r?.hash) continue
            when (mode) {
                // Backup modes act only when the destination lacks the path, so edits to files
                // that already exist are never sent.
                Mode.BACKUP -> if (l != null && r == null) copy(Kind.UPLOAD, l)
                Mode.BACKUP_DOWNLOAD -> if (r != null && l == null) copy(Kind.DOWNLOAD, r)
                Mode.UPLOAD, Mode.MIRROR_UPLOAD -> if (l != null) copy(Kind.UPLOAD, l, expected = r?.hash) else if (mode.mirror && r != null) recycle(Kind.RECYCLE_REMOTE, r)
                Mode.DOWNLOAD, Mode.MIRROR_DOWNLOAD -> if (r != null) copy(Kind.DOWNLOAD, r, expected = l?.hash) else if (mode.mirror && l != null) recycle(Kind.RECYCLE_LOCAL, l)
                Mode.TWO_WAY -> when {
                    // If the remote hash equals the last-seen one, the remote copy is unchanged
                    // and the missing local file counts as a deletion. The remote file is recycled
                    // only if a local copy was seen before; otherwise nothing happens.
                    l == null && r != null -> if (prior?.remote == r.hash) {
                        if (prior.local != null) recycle(Kind.RECYCLE_REMOTE, r)
                    } else copy(Kind.DOWNLOAD, r)
                    r == null && l != null -> if (prior?.local == l.hash) {
                        if (prior.remote != null) recycle(Kind.RECYCLE_LOCAL, l)
                    } else copy(Kind.UPLOAD, l)
                    // If both sides still match Seen but differ from each other, no branch applies
                    // and the path is left alone.
                    l != null && r != null && (prior?.local != l.hash || prior?.remote != r.hash) -> {
                        // Without a Seen record both flags are true, so any pair that differs
                        // becomes a conflict.
                        val localChanged = prior?.local != l.hash
                        val remoteChanged = prior?.remote != r.hash
                        when {
                            localChanged && !remoteChanged -> copy(Kind.UPLOAD, l, expected = r.hash)
                            remoteChanged && !localChanged -> copy(Kind.DOWNLOAD, r, expected = l.hash)
                            else -> {
                                // Taking the smaller hash gives both devices the same winner. The
                                // winner's content is kept under the conflict name on both sides,
                                // and the other content overwrites the original path. For example,
                                // local 3a against remote 9f saves the local file as the conflict
                                // copy and downloads the remote file.
                                val winner = if (l.hash < r.hash) l else r
                                val keepPath = conflict(winner)
                                val keepLocal = local[keepPath]
                                val keepRemote = remote[keepPath]
                                // An existing conflict file with a different hash stops planning;
                                // one that already has the winner's hash just skips that copy.
                                if (keepLocal != null && keepLocal.hash != winner.hash || keepRemote != null && keepRemote.hash != winner.hash) {
                                    throw IllegalArgumentException("Conflict filename occupied; review required")
                                }
                                if (winner === l) {
                                    if (local[keepPath] == null) copy(Kind.COPY_LOCAL, l, keepPath)
                                    if (remote[keepPath] == null) copy(Kind.UPLOAD, l, keepPath)
                                    copy(Kind.DOWNLOAD, r, expected = l.hash)
                                } else {
                                    if (remote[keepPath] == null) copy(Kind.COPY_REMOTE, r, keepPath)
                                    if (local[keepPath] == null) copy(Kind.DOWNLOAD, r, keepPath)
                                    copy(Kind.UPLOAD, l, expected = r.hash)
                                }
                            }
                        }
                    }
                    else -> Unit
                }
            }
        }
        // Keeps only the first action for each side and target; the Boolean is true for kinds that
        // write on the local side.
        val seenTargets = HashSet<Pair<Boolean, String>>()
        return out.filter { seenTargets.add((it.kind in setOf(Kind.DOWNLOAD, Kind.COPY_LOCAL, Kind.RECYCLE_LOCAL)) to it.target) }
    }
}
