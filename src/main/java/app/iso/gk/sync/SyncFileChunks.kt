package app.iso.gk.sync

object SyncFileChunks {
    /** Received data is synced to disk each time a write crosses a 8 MiB boundary. */
    private const val CHECKPOINT_BYTES = 8L shl 20

    /** Chunk size for one file: the negotiated limit, or the whole file when it is smaller (at least 1 byte). */
    fun fileLimit(size: Long, chunkLimit: Int): Int = size.coerceIn(1L, chunkLimit.toLong()).toInt()

    fun needsDiskCheckpoint(offset: Long, length: Int, size: Long): Boolean =
        offset / CHECKPOINT_BYTES != (offset + length) / CHECKPOINT_BYTES && offset + length < size
}
