/*
 * Carries out one file action of a sync plan, from either side of the link. `receive` answers
 * commands sent by the peer and returns each reply as a map. `executeOverWire` and `execute` drive
 * an action from the initiating side. For uploads and downloads, the initiating side first gets a
 * resume offset and then moves the file in chunks. Each chunk is appended at the current offset
 * and progress is reported, and the transfer ends with a commit, or with a local publish followed
 * by "fileVerified". `executeOverWire` builds map request bodies from the receipt and the batch
 * counters, while `execute` passes typed `Request` values to a callback that already returns a
 * `Reply`.
 */
package app.iso.gk.sync

import app.obvoto.shared.screens.SyncFolderProgressSample

internal object SyncFileActions {
    /**
     * Snapshot of batch-wide progress, whose fields are also sent with every wire request in
     * `executeOverWire`.
     */
    internal data class Counters(
        val batch: String,
        val total: Int,
        val totalBytes: Long,
        val completed: Int,
        val completedBytes: Long,
    ) {
        /**
         * Adds the in-flight file's bytes, clamped so the total never passes totalBytes. With
         * totalBytes 1000, completedBytes 600 and fileBytes 500, bytes is 600 + 400 = 1000, and a
         * negative fileBytes counts as 0. Requires completedBytes ≤ totalBytes, otherwise coerceIn
         * gets an empty range and throws.
         */
        fun sample(fileBytes: Long = 0L) = SyncFolderProgressSample(
            completed = completed,
            total = total,
            bytes = completedBytes + fileBytes.coerceIn(0L, totalBytes - completedBytes),
            totalBytes = totalBytes,
        )
    }

    /**
     * One command to the peer. The offset, bytes and chunkBytes fields are set only by the
     * operations that use them, and null fields are left out of the wire body.
     */
    internal data class Request(
        val operation: String,
        val offset: Long? = null,
        val bytes: ByteArray? = null,
        val chunkBytes: Int? = null,
    )

    /**
     * Decoded peer answer: an Offset for "offset", a Chunk for "read", and Acknowledged for every
     * other operation.
     */
    internal sealed interface Reply {
        object Acknowledged : Reply
        data class Offset(val offset: Long) : Reply
        data class Chunk(val bytes: ByteArray) : Reply
    }

    /**
     * Serves one command, chosen by its operation name, for the file in receipt. "offset" returns
     * the stored resume point and calls onResume only when it is positive. Commands with no
     * payload return an empty map, and an unknown name throws IllegalStateException.
     */
    fun receive(
        operation: String,
        receipt: SyncFileReceipt,
        storage: SyncActionStorage,
        batch: SyncReceivingBatch,
        number: (String) -> Long,
        requestedChunk: () -> Long,
        maxChunk: Int,
        decodeChunk: () -> ByteArray,
        encodeChunk: (ByteArray) -> String,
        expected: () -> String?,
        beforeRecycle: () -> Unit,
        cleanDirectory: (String) -> Unit,
        onRead: (String, Long) -> Unit = { _, _ -> },
        onWrite: (String, Long) -> Unit = { _, _ -> },
        onResume: (Long) -> Unit = {},
    ): Map<String, Any?> = when (operation) {
        "offset" -> storage.offset(receipt.target, receipt.hash, receipt.size)
            .also { if (it > 0L) onResume(it) }
            .let { mapOf("offset" to it) }
        "read" -> {
            val offset = number("offset")
            // Clamps the peer's requested chunk to 1..maxChunk. For example, a request of 0
            // becomes 1, and a request of 10,000,000 with maxChunk 65536 becomes 65536.
            val chunk = requestedChunk().coerceIn(1L, maxChunk.toLong()).toInt()
            val bytes = storage.read(
                path = receipt.source,
                offset = offset,
                chunkBytes = chunk,
            )
            // Reports the end position of the served data: a 1024-byte read at offset 4096 reports
            // 5120. A short read near the end of the file reports a smaller end.
            onRead(receipt.source, offset + bytes.size)
            mapOf("bytes" to encodeChunk(bytes))
        }
        "write" -> {
            val offset = number("offset")
            val bytes = decodeChunk()
            // Appends at the sender's offset, checked against the receipt's hash and size, and
            // then reports the new end position the same way as "read".
            storage.append(receipt.target, receipt.hash, offset, bytes, receipt.size)
            onWrite(receipt.target, offset + bytes.size)
            emptyMap()
        }
        "copy" -> {
            storage.copyConflict(receipt.action())
            emptyMap()
        }
        "recycle" -> {
            beforeRecycle()
            // The parent is looked up before the recycle runs, and cleanDirectory gets it
            // afterwards only if it is non-null.
            val parent = batch.unbatchedRecycleParent(receipt.target)
            // Recycles using the receipt's action with its target replaced by receipt.target.
            storage.recycleAction(receipt.action().copy(target = receipt.target))
            parent?.let(cleanDirectory)
            emptyMap()
        }
        "fileVerified" -> emptyMap()
        "commit" -> emptyMap<String, Any?>().also {
            storage.publish(receipt.action().copy(expected = expected()))
        }
        else -> error("Unsupported Sync file command")
    }

    fun <Response> executeOverWire(
        action: SyncPlan.Action,
        receipt: SyncFileReceipt,
        counters: Counters,
        storage: SyncActionStorage,
        chunkLimit: Int,
        guard: () -> Unit,
        exchange: (Map<String, Any?>) -> Response,
        replyOffset: (Response) -> Long,
        replyBytes: (Response) -> ByteArray,
        encodeBytes: (ByteArray) -> String,
        resumed: (Long) -> Unit = {},
        beforeUpload: () -> Unit = {},
        beforeLocalRecycle: () -> Unit = {},
        progress: (Long) -> Unit = {},
    ): String {
        // Per-file chunk size, derived from the file size and the link limit. Both transfer
        // branches require it to be in 1..524_288 before looping.
        val fileChunk = SyncFileChunks.fileLimit(action.size, chunkLimit)
        // Builds one wire body: the receipt's fields plus the counters first, then only the
        // optional fields that are set. The raw response is decoded according to the operation
        // that was sent.
        fun request(next: Request): Reply {
            val body = buildMap {
                putAll(
                    receipt.requestFields(
                        operation = next.operation,
                        expected = action.expected,
                        batch = counters.batch,
                        total = counters.total,
                        totalBytes = counters.totalBytes,
                        completed = counters.completed,
                        completedBytes = counters.completedBytes,
                    ),
                )
                next.offset?.let { put("offset", it) }
                next.chunkBytes?.let { put("chunkBytes", it) }
                next.bytes?.let { put("bytes", encodeBytes(it)) }
            }
            val response = exchange(body)
            return when (next.operation) {
                "offset" -> replyOffset(response).also { value ->
                    if (value in 1..action.size) resumed(value)
                }.let { Reply.Offset(it) }
                "read" -> Reply.Chunk(replyBytes(response))
                else -> Reply.Acknowledged
            }
        }
        when (action.kind) {
            SyncPlan.Kind.UPLOAD -> {
                beforeUpload()
                // The peer holds any partial upload, so the resume point comes from its answer
                // rather than from local storage.
                var offset = (request(Request("offset")) as Reply.Offset).offset
                require(offset in 0..action.size) { "Invalid Sync resume offset" }
                require(fileChunk in 1..524_288) { "Invalid Sync chunk limit" }
                // Invariant: offset counts the bytes already accepted by the peer, and it reaches
                // exactly action.size because each chunk is capped by the remaining length.
                while (offset < action.size) {
                    guard()
                    val bytes = storage.read(action.source, offset, fileChunk)
                    // An empty read before the end means the source no longer matches the planned
                    // size. This throws IllegalStateException, while an oversized chunk throws
                    // IllegalArgumentException.
                    check(bytes.isNotEmpty()) { "Source changed or stopped sending before the file was complete" }
                    require(bytes.size <= fileChunk && bytes.size <= action.size - offset) {
                        "Sync chunk exceeds the agreed file size or chunk limit"
                    }
                    // Every write must be acknowledged before offset advances. With size 10 and
                    // fileChunk 4, the writes go at 0, 4 and 8 with lengths 4, 4 and 2.
                    request(Request("write", offset = offset, bytes = bytes)) as? Reply.Acknowledged
                        ?: error("Check failed.")
                    offset += bytes.size
                    progress(offset)
                }
                // Commit is sent only after all bytes have been written, so the peer publishes a
                // complete file.
                request(Request("commit")) as? Reply.Acknowledged ?: error("Check failed.")
            }
            SyncPlan.Kind.DOWNLOAD -> {
                // For a download, the resume point comes from the local partial file, matched by
                // target, hash and size.
                val start = storage.offset(action.target, action.hash, action.size)
                var offset = start
                require(offset in 0..action.size) { "Invalid Sync resume offset" }
                require(fileChunk in 1..524_288) { "Invalid Sync chunk limit" }
                while (offset < action.size) {
                    guard()
                    // The chunk size is sent as chunkBytes, and the peer further clamps it to its
                    // own maximum.
                    val bytes = (request(Request("read", offset = offset, chunkBytes = fileChunk)) as Reply.Chunk).bytes
                    check(bytes.isNotEmpty()) { "Source changed or stopped sending before the file was complete" }
                    require(bytes.size <= fileChunk && bytes.size <= action.size - offset) {
                        "Sync chunk exceeds the agreed file size or chunk limit"
                    }
                    storage.append(action.target, action.hash, offset, bytes, action.size)
                    offset += bytes.size
                    progress(offset)
                }
                // If publishing finds the destination changed, "deferRead" is sent only when this
                // call had bytes left to fetch (size > start), and the original exception is then
                // rethrown. "fileVerified" is sent only after a successful publish.
                try {
                    storage.publish(action)
                } catch (problem: SyncDestinationChanged) {
                    if (action.size > start) request(Request("deferRead")) as? Reply.Acknowledged
                        ?: error("Check failed.")
                    throw problem
                }
                request(Request("fileVerified")) as? Reply.Acknowledged ?: error("Check failed.")
            }
            // Copies and recycles move no chunks: each is a single local storage call or a single
            // acknowledged remote command.
            SyncPlan.Kind.COPY_LOCAL -> storage.copyConflict(action)
            SyncPlan.Kind.COPY_REMOTE -> request(Request("copy")) as? Reply.Acknowledged
                ?: error("Check failed.")
            SyncPlan.Kind.RECYCLE_LOCAL -> {
                beforeLocalRecycle()
                storage.recycleAction(action)
            }
            SyncPlan.Kind.RECYCLE_REMOTE -> request(Request("recycle")) as? Reply.Acknowledged
                ?: error("Check failed.")
        }
        // The returned label depends only on whether SyncBatches classes the action as a removal,
        // not on which branch ran.
        return if (SyncBatches.isRemoval(action)) "Recycled" else "Verified"
    }

    /**
     * Same flows as `executeOverWire`, but remote takes typed requests and returns decoded
     * replies. There are no counters or receipt fields and no resumed hook here.
     */
    fun execute(
        action: SyncPlan.Action,
        storage: SyncActionStorage,
        chunkLimit: Int,
        guard: () -> Unit,
        remote: (Request) -> Reply,
        beforeUpload: () -> Unit = {},
        beforeLocalRecycle: () -> Unit = {},
        progress: (Long) -> Unit = {},
    ): String {
        val fileChunk = SyncFileChunks.fileLimit(action.size, chunkLimit)
        when (action.kind) {
            SyncPlan.Kind.UPLOAD -> {
                beforeUpload()
                var offset = (remote(Request("offset")) as Reply.Offset).offset
                require(offset in 0..action.size) { "Invalid Sync resume offset" }
                require(fileChunk in 1..524_288) { "Invalid Sync chunk limit" }
                while (offset < action.size) {
                    guard()
                    val bytes = storage.read(action.source, offset, fileChunk)
                    check(bytes.isNotEmpty()) { "Source changed or stopped sending before the file was complete" }
                    require(bytes.size <= fileChunk && bytes.size <= action.size - offset) {
                        "Sync chunk exceeds the agreed file size or chunk limit"
                    }
                    remote(Request("write", offset = offset, bytes = bytes)) as? Reply.Acknowledged
                        ?: error("Check failed.")
                    offset += bytes.size
                    progress(offset.toLong())
                }
                remote(Request("commit")) as? Reply.Acknowledged
                    ?: error("Check failed.")
            }
            SyncPlan.Kind.DOWNLOAD -> {
                val start = storage.offset(action.target, action.hash, action.size)
                var offset = start
                require(offset in 0..action.size) { "Invalid Sync resume offset" }
                require(fileChunk in 1..524_288) { "Invalid Sync chunk limit" }
                while (offset < action.size) {
                    guard()
                    val bytes = (remote(Request("read", offset = offset, chunkBytes = fileChunk)) as Reply.Chunk).bytes
                    check(bytes.isNotEmpty()) { "Source changed or stopped sending before the file was complete" }
                    require(bytes.size <= fileChunk && bytes.size <= action.size - offset) {
                        "Sync chunk exceeds the agreed file size or chunk limit"
                    }
                    storage.append(action.target, action.hash, offset, bytes, action.size)
                    offset += bytes.size
                    progress(offset.toLong())
                }
                try {
                    storage.publish(action)
                } catch (problem: SyncDestinationChanged) {
                    // Throws when "deferRead" was needed but the reply was not Acknowledged.
                    // Otherwise the original publish problem is rethrown.
                    if (action.size > start && remote(Request("deferRead")) as? Reply.Acknowledged != Reply.Acknowledged) {
                        error("Check failed.")
                    }
                    throw problem
                }
                remote(Request("fileVerified")) as? Reply.Acknowledged
                    ?: error("Check failed.")
            }
            SyncPlan.Kind.COPY_LOCAL -> storage.copyConflict(action)
            SyncPlan.Kind.COPY_REMOTE ->
                remote(Request("copy")) as? Reply.Acknowledged
                    ?: error("Check failed.")
            SyncPlan.Kind.RECYCLE_LOCAL -> {
                beforeLocalRecycle()
                storage.recycleAction(action)
            }
            SyncPlan.Kind.RECYCLE_REMOTE ->
                remote(Request("recycle")) as? Reply.Acknowledged
                    ?: error("Check failed.")
        }
        return if (SyncBatches.isRemoval(action)) "Recycled" else "Verified"
    }
}
