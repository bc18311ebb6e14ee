/*
 * Tracks transfer progress for one sync peer. decode turns a numeric field lookup into a clamped
 * progress sample, update and acknowledge fold new data into the stored counters without letting
 * any value go backwards, and sample adds an in-flight byte estimate on top. A receipt becomes the
 * single active file through observe, and acknowledge, deferRejectedPublication or deferActive
 * clear it. Acknowledged receipts are remembered by id until finishBatch, so repeats are ignored.
 * finishRun and finishBatch both refuse to proceed while a file is still active.
 */
package app.iso.gk.sync

import app.obvoto.shared.screens.SyncFolderProgressSample

internal class SyncPeerProgress {
    /**
     * Receipts acknowledged in the current batch, keyed by receipt id; only finishBatch clears it.
     */
    private val acknowledgements = linkedMapOf<String, SyncFileReceipt>()
    private var activeFile: SyncFileReceipt? = null
    /**
     * Count supplied by verifiedFile; sample uses it only while no decoded counters exist.
     */
    private var legacyCompleted = 0
    private var counters: SyncFolderProgressSample? = null
    var folderBatch: SyncFolderBatchProgress? = null
        private set
    /**
     * Incremented once per new acknowledgement and not reset by finishBatch, so it spans batches.
     */
    var verifiedChanges = 0
        private set

    /**
     * Returns null when the lookup has no "total", so callers keep their previous state. Each
     * value is clamped: total to 0..Int.MAX_VALUE, completed to 0..total, bytes to 0..totalBytes;
     * e.g. a total of -5 becomes 0, which forces completed to 0.
     */
    private fun decode(number: (String) -> Long?) = number("total")?.let { declaredTotal ->
        val total = declaredTotal.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        val totalBytes = (number("totalBytes") ?: 0L).coerceAtLeast(0L)
        SyncFolderProgressSample(
            completed = number("completed")?.coerceIn(0L, total.toLong())?.toInt() ?: 0,
            total = total,
            bytes = (number("completedBytes") ?: 0L).coerceIn(0L, totalBytes),
            totalBytes = totalBytes,
            countsKnown = true,
        )
    }

    fun update(number: (String) -> Long?) {
        val sample = decode(number) ?: return
        val previous = counters
        if (previous == null) {
            counters = sample
            return
        }
        // Every field only grows, so a later, smaller report cannot lower progress. A declared
        // byte total of 0 means unknown and stays 0; otherwise it is raised to at least the
        // completed bytes.
        val bytes = maxOf(previous.bytes, sample.bytes)
        val declaredBytes = maxOf(previous.totalBytes, sample.totalBytes)
        counters = sample.copy(
            completed = maxOf(previous.completed, sample.completed),
            total = maxOf(previous.total, sample.total),
            bytes = bytes,
            totalBytes = if (declaredBytes == 0L) 0L else maxOf(declaredBytes, bytes),
        )
    }

    fun preparation(number: (String) -> Long?) = run {
        SyncFolderBatchProgress.read(number)?.let { folderBatch = it }
        // The decoded sample is not stored into counters; without a total it falls back to the
        // live sample, which may be null.
        decode(number)?.copy(preparing = true) ?: sample(preparing = true)
    }

    fun alreadyAcknowledged(operation: String, receipt: SyncFileReceipt): Boolean {
        if (SyncFileReceipt.completionStatus(operation) == null) {
            return false
        }
        val previous = acknowledgements[receipt.id] ?: return false
        // The same id with different receipt details throws IllegalStateException instead of
        // counting as a repeat.
        check(previous == receipt) { "File endpoints changed during transfer" }
        return true
    }

    /** Returns false when the receipt was already acknowledged; otherwise marks it as the active file. */
    fun observe(operation: String, receipt: SyncFileReceipt): Boolean {
        if (alreadyAcknowledged(operation, receipt)) {
            return false
        }
        // Only one file may be in flight; observing the same receipt again is allowed.
        check(activeFile == null || activeFile == receipt) { "Verify the previous Sync file first" }
        activeFile = receipt
        return true
    }

    fun deferRejectedPublication() {
        val receipt = checkNotNull(activeFile)
        check(receipt.kind == SyncPlan.Kind.UPLOAD || receipt.kind == SyncPlan.Kind.COPY_REMOTE) {
            "Check failed."
        }
        activeFile = null
    }

    fun deferActive(id: String) {
        check(activeFile?.id == id && activeFile?.kind == SyncPlan.Kind.DOWNLOAD) {
            "Deferred receipt must match active file"
        }
        activeFile = null
    }

    fun requireSettled() {
        check(activeFile == null) { "Complete the active Sync file before finishing" }
    }

    fun finishRun(
        batch: SyncReceivingBatch,
        number: (String) -> Long?,
        folderNames: Sequence<*>,
        mergeCategories: () -> Unit,
        categoriesBlocked: () -> Boolean,
        flush: () -> Unit = {},
    ): SyncPeerRunReport {
        // Order matters: categories are merged and flushed before categoriesBlocked is read for
        // the report.
        batch.requireCompleted()
        requireSettled()
        mergeCategories()
        flush()
        return SyncPeerRunReport.read(number, verifiedChanges, categoriesBlocked(), folderNames)
    }

    fun acknowledge(operation: String, receipt: SyncFileReceipt): Acknowledgement? {
        // Non-completion operations and repeated receipts return null without touching any
        // counter.
        val status = SyncFileReceipt.completionStatus(operation) ?: return null
        if (alreadyAcknowledged(operation, receipt)) {
            return null
        }
        if (activeFile == receipt) {
            activeFile = null
        }
        acknowledgements[receipt.id] = receipt
        verifiedChanges += 1
        val bytes = if (operation == "recycle") 0L else receipt.size
        val current = counters ?: SyncFolderProgressSample(0, 0, 0L, 0L, countsKnown = true)
        // Completed is at least the number of acknowledgements, otherwise one past the stored
        // count, saturating at Int.MAX_VALUE. E.g. stored completed 3, total 10, bytes 100,
        // totalBytes 500 and a 50-byte receipt give completed 4 and bytes 150.
        val completed = maxOf(
            verifiedChanges,
            (current.completed.toLong() + 1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        )
        // The added bytes are clamped so the sum cannot overflow Long.MAX_VALUE.
        val completedBytes = current.bytes + bytes.coerceIn(0L, Long.MAX_VALUE - current.bytes)
        val verified = current.copy(
            completed = completed,
            total = if (current.total == 0) 0 else maxOf(current.total, completed),
            bytes = completedBytes,
            totalBytes = if (current.totalBytes == 0L) 0L else maxOf(current.totalBytes, completedBytes),
        )
        counters = verified
        return Acknowledgement(status = status, sample = verified)
    }

    fun finishBatch() {
        requireSettled()
        // Forgets acknowledged ids so the next batch can acknowledge them again.
        acknowledgements.clear()
    }

    /** Current live counters with a best-effort active-file byte estimate. */
    fun sample(
        fileBytes: Long = 0L,
        preparing: Boolean = false,
    ): SyncFolderProgressSample? {
        // Without decoded counters, a positive legacy count still yields a sample with unknown
        // totals; otherwise null.
        val current = counters ?: return if (legacyCompleted > 0) {
            SyncFolderProgressSample(
                completed = legacyCompleted,
                total = 0,
                bytes = fileBytes.coerceAtLeast(0L),
                totalBytes = 0L,
                preparing = preparing,
                countsKnown = true,
            )
        } else null
        // Do not report more bytes than the declared total.
        val remainingKnownBytes = (if (current.totalBytes > 0L) {
            current.totalBytes
        } else {
            Long.MAX_VALUE
        }) - current.bytes
        return current.copy(
            bytes = current.bytes + fileBytes.coerceIn(0L, remainingKnownBytes),
            preparing = preparing,
        )
    }

    /** Records a verified file and returns the resulting progress sample. */
    fun verifiedFile(size: Long, legacyCount: Int): SyncFolderProgressSample {
        // Set first so that sample, when no counters exist yet, returns a legacy sample with size
        // as its in-flight bytes.
        legacyCompleted = legacyCount
        val base = sample(fileBytes = size)
            ?: SyncFolderProgressSample(0, 0, size.coerceAtLeast(0L), 0L, countsKnown = true)
        // Never count past the declared total.
        val completed = if (base.total > 0) {
            (base.completed.toLong() + 1L).coerceAtMost(base.total.toLong()).toInt()
        } else {
            // Without a declared total the caller's legacy count is taken as is; with one,
            // completed rises by one but 10 of 10 stays 10.
            legacyCount
        }
        return base.copy(
            completed = completed,
        ).also {
            // Stored only when decoded counters already exist; legacy-only progress is not saved
            // into counters.
            if (counters != null) {
                counters = it
            }
        }
    }

    /**
     * Pairs the completion status for the operation with the progress sample after the
     * acknowledgement.
     */
    data class Acknowledgement(
        val status: String,
        val sample: SyncFolderProgressSample,
    )
}
