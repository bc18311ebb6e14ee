/*
 * Lists the storage steps sync actions use: chunked reads (65536 bytes by default), offset
 * lookups, appends, publishing, recycling and conflict copies.
 */
package app.iso.gk.sync

interface SyncActionStorage {
    fun recycleAction(action: SyncPlan.Action)
    fun publish(action: SyncPlan.Action)
    fun offset(path: String, hash: String, size: Long): Long
    fun read(path: String, offset: Long, chunkBytes: Int = 65536): ByteArray
    fun append(path: String, hash: String, offset: Long, bytes: ByteArray, size: Long)
    fun copyConflict(action: SyncPlan.Action)
}
