/*
 * Records one planned file transfer and checks each incoming file request against it. A receipt is
 * built from a plan action with from, or rebuilt from request fields with readOperation, which
 * runs requireOperation at once, so a receipt rebuilt that way whose operation or path does not
 * fit its kind throws. fields and requestFields flatten the receipt into a map whose keys
 * readOperation reads back. requireReceiverApproval gates writing operations on risky paths
 * through a caller-supplied check. endpoints and absolute turn the relative paths into absolute
 * ones under the origin or remote root, validating that root first.
 */
package app.iso.gk.sync

data class SyncFileReceipt(
    val id: String,
    val kind: SyncPlan.Kind,
    val source: String,
    val target: String,
    val hash: String,
    val size: Long,
) {
    /**
     * The id travels under the key "traceId", which is the key readOperation reads it back from.
     */
    fun fields(): Map<String, Any?> = mapOf(
        "traceId" to id,
        "kind" to kind.name,
        "source" to source,
        "target" to target,
        "hash" to hash,
        "size" to size,
    )

    /**
     * The path is chosen by assignedPath for the given operation, and a null expected value is
     * sent as an empty string.
     */
    fun requestFields(
        operation: String,
        expected: String?,
        batch: String,
        total: Int,
        totalBytes: Long,
        completed: Int,
        completedBytes: Long,
    ): Map<String, Any?> = fields() + mapOf(
        "op" to operation,
        "path" to assignedPath(operation),
        "expected" to expected.orEmpty(),
        "batch" to batch,
        "total" to total,
        "totalBytes" to totalBytes,
        "completed" to completed,
        "completedBytes" to completedBytes,
    )

    fun requireOperation(operation: String, path: String) {
        // The id must be 1 to 100 characters and the hash exactly 64 lowercase hex digits; any
        // failure throws IllegalArgumentException.
        require(id.length in 1..100 && size >= 0 && hash.matches(sha256) && SyncPlan.validPath(source) && SyncPlan.validPath(target)) {
            "Invalid Sync file receipt"
        }
        // For example, a DOWNLOAD receipt accepts "read" but rejects "write"; every other kind,
        // including COPY_LOCAL and RECYCLE_LOCAL, rejects every operation.
        val allowed = when (kind) {
            SyncPlan.Kind.UPLOAD -> operation in setOf("offset", "write", "commit")
            SyncPlan.Kind.DOWNLOAD -> operation in setOf("read", "fileVerified")
            SyncPlan.Kind.COPY_REMOTE -> operation == "copy"
            SyncPlan.Kind.RECYCLE_REMOTE -> operation == "recycle"
            else -> false
        }
        require(allowed) { "File operation does not match its recorded endpoints" }
        // A "read" request must name the source, and every other operation must name the target.
        require(path == assignedPath(operation)) { "File request does not match its recorded path" }
    }

    internal fun requireReceiverApproval(operation: String, permits: (String, String, Long) -> Boolean) {
        // Only offset, write, commit and copy are gated, and only when SyncRiskPolicy flags either
        // path; a false result from permits throws IllegalStateException.
        if (operation in approvalOperations && (SyncRiskPolicy.risky(source) || SyncRiskPolicy.risky(target))) {
            check(permits(target, hash, size)) { "Receiver approval required for scripts or installable apps" }
        }
    }

    fun action() = SyncPlan.Action(kind, source, target, hash, size, null)

    /** Resolves source and target against the root of the side each one lives on. */
    fun endpoints(originRoot: String, remoteRoot: String): Endpoints {
        // UPLOAD reads at origin and writes remotely, DOWNLOAD does the reverse, the local kinds
        // keep both ends at origin, and any other kind keeps both remote.
        val sourceAtOrigin = kind == SyncPlan.Kind.UPLOAD || kind == SyncPlan.Kind.COPY_LOCAL || kind == SyncPlan.Kind.RECYCLE_LOCAL
        val targetAtOrigin = kind == SyncPlan.Kind.DOWNLOAD || kind == SyncPlan.Kind.COPY_LOCAL || kind == SyncPlan.Kind.RECYCLE_LOCAL
        return Endpoints(
            sourcePath = if (sourceAtOrigin) absolute(originRoot, source) else absolute(remoteRoot, source),
            targetPath = if (targetAtOrigin) absolute(originRoot, target) else absolute(remoteRoot, target),
            sourceAtOrigin = sourceAtOrigin,
            targetAtOrigin = targetAtOrigin,
        )
    }

    private fun assignedPath(operation: String): String = if (operation == "read") source else target

    data class Endpoints(
        val sourcePath: String,
        val targetPath: String,
        val sourceAtOrigin: Boolean,
        val targetAtOrigin: Boolean,
    )

    companion object {
        private val sha256 = Regex("[0-9a-f]{64}")
        private val approvalOperations = setOf("offset", "write", "commit", "copy")
        private val fileOperations = approvalOperations + setOf("read", "recycle", "fileVerified")

        internal fun isFileOperation(operation: String): Boolean = operation in fileOperations

        /** Rebuilds a receipt from request fields and checks it against the requested operation and path. */
        fun readOperation(operation: String, text: (String) -> String, number: (String) -> Long): SyncFileReceipt =
            SyncFileReceipt(text("traceId"), SyncPlan.Kind.valueOf(text("kind")), text("source"), text("target"), text("hash"), number("size"))
                .also { it.requireOperation(operation, text("path")) }

        /**
         * Null means the operation does not finish the file, as with "offset", "write" or "read".
         */
        internal fun completionStatus(operation: String): String? = when (operation) {
            "commit", "copy", "fileVerified" -> "Verified"
            "recycle" -> "Recycled"
            else -> null
        }

        fun from(id: String, action: SyncPlan.Action) = SyncFileReceipt(id, action.kind, action.source, action.target, action.hash, action.size)

        fun requireRoot(root: String) {
            // For example "/data/sync" passes, while "data/sync" and "/data/../x" are rejected.
            require(root.startsWith('/') && root.length <= 4096 && root.split('/').none { it == "." || it == ".." } && '\u0000' !in root) {
                "The paired device must report an exact folder path before transferring files"
            }
        }

        fun absolute(root: String, relative: String): String {
            requireRoot(root)
            require(SyncPlan.validPath(relative)) { "Invalid transfer file path" }
            // Trailing slashes are trimmed first, so root "/data/" with "a/b.txt" gives
            // "/data/a/b.txt", and root "/" gives "/a/b.txt".
            return root.trimEnd('/') + '/' + relative
        }
    }
}
