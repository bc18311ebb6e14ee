/*
 * Tracks at most one prepared folder batch and keeps file operations, approvals and recycles
 * directly inside it. prepare sets the directory, complete clears it after closing and cleanup,
 * and requireCompleted guards the end of a run; with no batch, scope checks pass and recycles
 * clean up each path's parent.
 */
package app.iso.gk.sync

class SyncReceivingBatch {
    var directory: String? = null
        internal set

    fun <T> prepare(path: String, manifest: () -> T): T {
        // Batches cannot nest; because the manifest is built before directory is set, a throwing
        // manifest leaves no batch prepared.
        check(directory == null) { "Complete the previous Sync folder batch first" }
        require(SyncDirectoryBatches.valid(path)) { "Invalid Sync folder batch" }
        val files = manifest()
        directory = path
        return files
    }

    fun complete(
        reported: String?,
        closeApproval: () -> Unit,
        finishReceipt: () -> Unit,
        cleanup: (String) -> Int,
        flush: () -> Unit = {}
    ): Int {
        val prepared = directory
        // A null report is accepted in any state; a non-null one must equal the prepared
        // directory.
        check(reported == null || reported == prepared) { "Folder cleanup must match the prepared batch" }
        closeApproval()
        finishReceipt()
        // With no prepared batch, cleanup is skipped and 0 is returned; directory is cleared only
        // after every step succeeds.
        val removed = prepared?.let(cleanup) ?: 0
        flush()
        directory = null
        return removed
    }

    fun requireCompleted() {
        check(directory == null) { "Complete the prepared Sync folder batch before finishing the run" }
    }

    fun authorizeFile(
        operation: String,
        traceSupported: Boolean,
        sourceRoot: String,
        receiverRoot: () -> String,
        text: (String) -> String,
        number: (String) -> Long,
        includes: (String) -> Boolean,
        permits: (String, String, Long) -> Boolean
    ): SyncFileReceipt {
        check(traceSupported && sourceRoot.isNotBlank()) {
            "Update the sending app so every file has a recorded source and destination"
        }
        SyncFileReceipt.requireRoot(sourceRoot)
        val receipt = SyncFileReceipt.readOperation(operation, text, number)
        requireFileScope(receipt)
        // read checks its source and other operations their target; copy must also pass the check
        // on its source below.
        check(includes(
            if (operation == "read") receipt.source else receipt.target
        )) { "This file is excluded by the receiving folder settings" }
        check(operation != "copy" || includes(receipt.source)) {
            "This source is excluded by the receiving folder settings"
        }
        receipt.requireReceiverApproval(operation, permits)
        SyncFileReceipt.requireRoot(receiverRoot())
        return receipt
    }

    fun requireFileScope(receipt: SyncFileReceipt) {
        // With no prepared batch, any location is accepted.
        val prepared = directory ?: return
        require(
            SyncDirectoryBatches.direct(receipt.source, prepared) &&
                SyncDirectoryBatches.direct(receipt.target, prepared)
        ) { "File is outside the prepared Sync batch" }
    }

    fun approval(batch: SyncRiskBatch, includes: (String) -> Boolean): SyncRiskBatch {
        val prepared = checkNotNull(directory) {
            "Prepare the Sync folder batch before requesting approval"
        }
        require(batch.files.all {
            SyncDirectoryBatches.direct(it.path, prepared) && includes(it.path)
        }) { "File is outside the prepared Sync batch" }
        return batch
    }

    fun recycle(path: String, remove: () -> Unit, cleanup: (String) -> Unit) {
        // The path is validated before remove runs, so a rejected path is never removed.
        val legacyParent = unbatchedRecycleParent(path)
        remove()
        legacyParent?.let(cleanup)
    }

    fun unbatchedRecycleParent(path: String): String? {
        // Inside a batch, null is returned and folder cleanup is left to complete.
        directory?.let { prepared ->
            require(SyncDirectoryBatches.direct(path, prepared)) {
                "File is outside the prepared Sync batch"
            }
            return null
        }
        require(SyncPlan.validPath(path)) { "Invalid Sync file path" }
        // For example, "a/b.txt" gives "a", while "b.txt" has no slash, gives an empty string and
        // so returns null.
        return path.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }
    }
}
