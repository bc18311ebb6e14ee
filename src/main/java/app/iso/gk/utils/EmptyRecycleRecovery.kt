/*
 * Makes recycling an empty folder, or purging its record, recoverable after a crash by writing a
 * JSON journal record under the app files directory before changing the "recycled_albums"
 * preferences. For a recycle, prepare pins the folder and takes a BackupReadOnly lease, the caller
 * removes the folder, completeRecycle proves the removal and marks the record confirmed, and
 * repair applies the preference change and deletes the record. The active set, guarded by lock,
 * stops recover from replaying records that a live ticket still owns. At recovery, an unconfirmed
 * record is cleared only if the folder is gone or its device:inode identity has changed.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import android.util.AtomicFile
import app.iso.gk.sync.ConfinedFileNative
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

object EmptyRecycleRecovery {
    private val lock = Any()
    /**
     * Paths of journal records owned by a live Ticket. A path is added in prepare and removed in
     * release.
     */
    private val active = mutableSetOf<String>()
    // Held for the full metadata transition and kept open until completion or failure.
    data class Ticket(val file: File, val value: JSONObject, val handle: ParcelFileDescriptor?, val lease: Closeable)

    private fun directory(c: Context) = File(c.filesDir, "empty-recycle-recovery")
    fun pending(c: Context): Boolean {
        val d = directory(c)
        // If listFiles returns null, the directory counts as pending, so an unreadable state is
        // never treated as empty.
        return d.exists() && (d.listFiles()?.isNotEmpty() ?: true)
    }

    private fun identity(stat: StructStat): String {
        // A non-directory at the path throws, which leaves the record in place for review.
        if (!OsConstants.S_ISDIR(stat.st_mode)) error("Empty folder ownership changed; recovery retained")
        // The device and inode pair, compared with the stored value to tell whether the same
        // folder still exists.
        return "${stat.st_dev}:${stat.st_ino}"
    }

    private fun write(file: File, value: JSONObject) =
        RecoveryRecordStorage.write(file, value.toString().toByteArray())

    private fun clear(file: File) = RecoveryRecordStorage.clear(file)


    /**
     * Strips the .bak and .new suffixes so a record and its side files map to one base path, then
     * keeps only .json names.
     */
    private fun records(c: Context) = RecoveryRecordStorage.records(directory(c))
        .map { File(it.path.removeSuffix(".bak").removeSuffix(".new")) }
        .distinctBy { it.path }
        .filter { it.extension == "json" }

    fun prepareRecycle(c: Context, id: String, path: String): Ticket =
        prepare(c, id, path, false)


    /**
     * A purge skips pinning and writes confirmed=true, since there is no removal to prove. A
     * recycle pins the folder and stays unconfirmed until completeRecycle.
     */
    private fun prepare(c: Context, id: String, path: String, purge: Boolean): Ticket {
        synchronized(lock) {
            BackupReadOnly.requireWritable()
            val lease = BackupReadOnly.beginRecycleMove()
            val file = File(directory(c), "${UUID.randomUUID()}.json")
            var handle: ParcelFileDescriptor? = null
            try {
                val prefs = c.getSharedPreferences("recycled_albums", Context.MODE_PRIVATE)
                val original = prefs.getString(id, null) ?: error("Empty folder record missing")
                val originalObject = JSONObject(original)
                // The stored path must match the requested one before any record is journaled.
                check(originalObject.getString("path") == path)
                if (purge) check(originalObject.optBoolean("empty"))
                else handle = ParcelFileDescriptor.adoptFd(ConfinedFileNative.pin(path))
                // "updated" is the original preference JSON with empty=true, which repair writes
                // for a recycle.
                val value = JSONObject().put("version", 1).put("id", id)
                    .put("path", path).put("purge", purge).put("original", original)
                    .put("updated", JSONObject(original).put("empty", true).toString())
                    .put("identity", handle?.fileDescriptor?.let { identity(Os.fstat(it)) } ?: JSONObject.NULL)
                    .put("confirmed", purge)
                write(file, value); active += file.path
                return Ticket(file, value, handle, lease)
            } catch (error: Throwable) {
                // On any failure, the pinned descriptor and the lease are both closed before
                // rethrowing.
                handle?.close(); lease.close(); throw error
            }
        }
    }

    fun completeRecycle(c: Context, ticket: Ticket) {
        synchronized(lock) {
            check(ticket.file.path in active)
            // st_nlink of 0 on the pinned descriptor means the folder's inode was unlinked.
            // Otherwise this throws and the record stays unconfirmed.
            check(Os.fstat(requireNotNull(ticket.handle).fileDescriptor).st_nlink == 0L) {
                "Original empty folder was not removed; ownership review needed"
            }
            val confirmed = JSONObject(ticket.value.toString()).put("confirmed", true)
            // Confirmation is persisted before repair, so a crash between the two lets recover
            // replay repair.
            write(ticket.file, confirmed); repair(c, ticket.file, confirmed)
        }
    }

    fun release(ticket: Ticket) {
        synchronized(lock) {
            active -= ticket.file.path
            // The finally block closes the lease even if closing the handle throws.
            try { ticket.handle?.close() } finally { ticket.lease.close() }
        }
    }


    fun recycle(c: Context, id: String, path: String, remove: () -> Boolean): Boolean =
        CreatedAlbums.withDirectoryCleanup(c, listOf(path)) {
            val ticket = prepareRecycle(c, id, path)
            // When remove returns false, completion is skipped and the unconfirmed record stays on
            // disk after release.
            try { if (!remove()) return@withDirectoryCleanup false; completeRecycle(c, ticket); true }
            finally { release(ticket) }
        }

    fun purge(c: Context, id: String): Boolean {
        val original = c.getSharedPreferences("recycled_albums", Context.MODE_PRIVATE)
            .getString(id, null) ?: return false
        // Only records flagged empty may be purged; prepare checks this flag again under the lock.
        if (!JSONObject(original).optBoolean("empty")) return false
        val path = JSONObject(original).getString("path")
        val ticket = prepare(c, id, path, true)
        // repair runs under the lock because the preference reads above happen outside it.
        try { synchronized(lock) { repair(c, ticket.file, ticket.value) } }
        finally { release(ticket) }
        return true
    }


    fun recover(c: Context) {
        synchronized(lock) {
            BackupReadOnly.requireWritable()
            BackupReadOnly.beginRecycleMove().use {
                // Records owned by a live ticket are skipped. Each remaining record's exception is
                // collected rather than stopping the loop.
                val failures = records(c).filter { it.path !in active }.mapNotNull { file ->
                    try {
                        val value = JSONObject(String(AtomicFile(file).readFully()))
                        check(value.getInt("version") == 1)
                        if (value.getBoolean("confirmed")) repair(c, file, value) else {
                            val path = value.getString("path")
                            val live = File(path)
                            // Example: the stored identity is "10:500". If the path is missing or
                            // now reports inode 501, the removal took effect and the record is
                            // cleared.
                            val removed = !live.exists() ||
                                identity(Os.lstat(live.path)) != value.getString("identity")
                            if (removed) clear(file) else error("Empty-folder removal outcome uncertain; record retained without replay")
                        }; null
                    } catch (e: Exception) { e }
                }
                // All failing records are kept, but only the first failure is attached as the
                // cause.
                if (failures.isNotEmpty()) throw IOException(
                    "${failures.size} empty-folder operation(s) need review; recovery records retained",
                    failures.first())
            }
        }
    }

    private fun repair(c: Context, file: File, value: JSONObject) {
        val prefs = c.getSharedPreferences("recycled_albums", Context.MODE_PRIVATE)
        val id = value.getString("id")
        val current = prefs.getString(id, null)
        val original = value.getString("original"); val updated = value.getString("updated")
        // Accepts the entry being absent, still original, or already updated by a recycle, so
        // replaying after a partial apply succeeds. Any other value throws.
        check(current == null || current == original || (!value.getBoolean("purge") && current == updated)) {
            "Empty folder record changed; recovery retained"
        }
        prefs.edit().apply {
            if (value.getBoolean("purge")) remove(id) else putString(id, updated)
        }.let { check(it.putString("recovery_generation", UUID.randomUUID().toString()).commit()) {
            "Empty-folder bookkeeping needs recovery"
        } }
        if (!value.getBoolean("purge")) {
            val path = value.getString("path")
            // Favorites and pinned keys are dropped only when the folder no longer exists.
            if (!File(path).exists()) {
                AlbumFavorites.set(c, listOf(path), false)
                SettingsSharedPrefs.unpinAlbumKeys(setOf(path), c)
            }
        }
        // The record is deleted last, so any earlier failure leaves it in place for replay.
        clear(file)
    }
}
