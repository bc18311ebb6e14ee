/*
 * Makes a move into the recycle bin recoverable by writing a JSON receipt before the move and
 * replaying the bookkeeping after it. Callers run prepare, then optionally bindCopy, then finish,
 * and then release. Prepare and release bracket a backup lease and the receipt's membership in the
 * active set. Both finish and recover check that the destination's identity matches a recorded
 * identity before repair writes origins, extras, media state and album data and then deletes the
 * receipt. Recover handles receipts left by an interrupted move, skipping any that are still
 * active in this process.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import android.util.AtomicFile
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.ConfinedFileAccess
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

/**
 * Opens the file through a confined handle on its parent folder and wraps the descriptor, so later
 * fstat calls see this inode even if the path is renamed.
 */
internal fun pinRecoveryFile(file: File): ParcelFileDescriptor =
    ConfinedFileAccess(checkNotNull(file.parentFile)).use { access ->
        access.opened(file.name) { fd -> ParcelFileDescriptor.fromFd(fd) }
    }

object RecycleMoveRecovery {
    /**
     * Per-move state: the receipt and its JSON, the backup lease held until release, and
     * descriptors pinning the source or the copy. bindCopy sets copyHandle at most once.
     */
    data class Ticket(
        val receipt: File,
        val value: JSONObject,
        val lease: Closeable,
        val sourceHandle: ParcelFileDescriptor?,
        var copyHandle: ParcelFileDescriptor? = null
    )

    /**
     * Guards every public entry point; active holds the receipt paths of moves still in flight in
     * this process, which recover must leave alone.
     */
    private val lock = Any()
    private val active = mutableSetOf<String>()

    private fun directory(c: Context) = File(c.filesDir, "recycle-move-recovery")
    private fun records(c: Context) = RecoveryRecordStorage.records(directory(c))

    private fun identity(file: File) = Os.lstat(file.path).identity()

    // Device, inode, size and modification time of a regular file.
    private fun StructStat.identity(): String {
        /**
         * lstat does not follow links, so symlinks, directories and other non-regular entries
         * throw instead of producing an identity.
         */
        if (!OsConstants.S_ISREG(st_mode)) error("Recycle destination is not a regular file; recovery retained")
        /**
         * Example: device 64768, inode 1234, size 2048 and mtime 1700000000 give
         * "64768:1234:2048:1700000000"; equal strings mean the same inode with unchanged size and
         * seconds-resolution mtime.
         */
        return listOf(st_dev, st_ino, st_size, st_mtime).joinToString(":")
    }

    private fun write(file: File, value: JSONObject) {
        RecoveryRecordStorage.write(file, value.toString().toByteArray())
    }

    private fun clear(file: File) = RecoveryRecordStorage.clear(file)

    /**
     * Pending when the folder exists and its listing is non-empty; a null listing also counts as
     * pending.
     */
    fun pending(c: Context) = directory(c).let { it.exists() && it.listFiles()?.isEmpty() != true }

    fun prepare(
        c: Context,
        item: MediaItemObj,
        destination: File,
        state: JSONObject,
        group: String?,
        confined: Boolean,
        sourceFd: Int? = null
    ): Ticket = synchronized(lock) {
        // Refuses to start while backups are read-only. The lease taken next stays open until
        // release, or until the failure path below closes it.
        BackupReadOnly.requireWritable()
        val lease = BackupReadOnly.beginRecycleMove()
        val out = File(directory(c), "${UUID.randomUUID()}.json")
        var sourceHandle: ParcelFileDescriptor? = null
        try {
            if (destination.exists()) error("Recycle destination already exists")
            val source = File(checkNotNull(item.folderPath), checkNotNull(item.nameRaw))
            // A descriptor passed by the caller wins. Otherwise, non-confined moves pin the source
            // path, and confined moves without a descriptor record no source identity.
            sourceHandle = sourceFd?.let(ParcelFileDescriptor::fromFd)
                ?: if (!confined) pinRecoveryFile(source) else null
            // The receipt holds everything repair needs without the in-memory item. This includes
            // the group's current album data, so that data can be restored if the album entry
            // vanishes.
            val value = JSONObject()
                .put("version", 1)
                .put("source", source.path)
                .put("destination", destination.path)
                .put("sourceIdentity", sourceHandle?.let { Os.fstat(it.fileDescriptor).identity() } ?: JSONObject.NULL)
                .put("destinationIdentity", JSONObject.NULL)
                .put("state", state)
                .put("group", group ?: JSONObject.NULL)
                .put("groupData", group?.let { c.getSharedPreferences("recycled_albums", 0).getString(it, null) }
                    ?: JSONObject.NULL)
                .put("id", item.id)
                .put("uri", item.uri?.toString() ?: JSONObject.NULL)
                .put("mediaType", item.mediaType)
                .put("mimeType", item.mimeType ?: JSONObject.NULL)
                .put("size", item.size)
            // The receipt is on disk before the caller moves anything, so a crash after this point
            // leaves a record for recover.
            write(out, value)
            active += out.path
            return Ticket(out, value, lease, sourceHandle)
        } catch (t: Throwable) {
            // Undoes each acquisition so that a failed prepare leaves neither a receipt nor an
            // open lease nor a pinned descriptor.
            AtomicFile(out).delete()
            sourceHandle?.close()
            lease.close()
            throw t
        }
    }

    fun bindCopy(ticket: Ticket, descriptor: FileDescriptor) = synchronized(lock) {
        // Only one copy descriptor is allowed per live ticket; dup gives the ticket its own
        // descriptor, independent of the caller's.
        check(ticket.receipt.path in active && ticket.copyHandle == null)
        ticket.copyHandle = ParcelFileDescriptor.dup(descriptor)
    }

    fun finish(c: Context, ticket: Ticket) = synchronized(lock) {
        check(ticket.receipt.path in active)
        // Parsing the JSON again gives a separate copy, so the ticket's JSON stays as prepared if
        // a check below throws.
        val value = JSONObject(ticket.value.toString())
        // The copy's descriptor is preferred over the pinned source. With neither, ownership of
        // the destination cannot be proven and the receipt stays for recover.
        val handle = ticket.copyHandle ?: ticket.sourceHandle
            ?: error("Moved object ownership is unconfirmed; recovery retained")
        val identity = Os.fstat(handle.fileDescriptor).identity()
        // The file now at the destination path must match the descriptor held open; otherwise
        // something else has taken its place.
        check(identity(File(value.getString("destination"))) == identity) {
            "Recycle destination was replaced; recovery retained"
        }
        value.put("destinationIdentity", identity)
        // The identity is persisted before repair, so a crash during repair lets recover go
        // straight to repair.
        write(ticket.receipt, value)
        repair(c, ticket.receipt, value)
    }

    fun release(ticket: Ticket) = synchronized(lock) {
        // Dropping the path from active first makes a receipt left by a failed finish eligible for
        // recover. The lease is closed even if closing a descriptor throws.
        active -= ticket.receipt.path
        try {
            ticket.copyHandle?.close()
            ticket.sourceHandle?.close()
        } finally {
            ticket.lease.close()
        }
    }

    fun recover(c: Context) = synchronized(lock) {
        BackupReadOnly.requireWritable()
        BackupReadOnly.beginRecycleMove().use {
            val failures = mutableListOf<Exception>()
            // A receipt may appear as itself or as .bak/.new companions. Stripping the suffixes
            // and deduplicating gives one entry per receipt: a.json, a.json.bak and a.json.new all
            // become a.json.
            val operations = records(c)
                .map { File(it.path.removeSuffix(".bak").removeSuffix(".new")) }
                .distinctBy { it.path }
                .filter { it.extension == "json" && it.path !in active }

            // One bad receipt does not stop the others; failures are collected and reported
            // together.
            for (record in operations) try {
                val value = JSONObject(String(AtomicFile(record).readFully()))
                check(value.getInt("version") == 1) { "Unknown recycle recovery version" }
                val destination = File(value.getString("destination"))
                // A null destination identity means finish never confirmed the move, so the
                // outcome is decided from the file system.
                if (value.isNull("destinationIdentity")) {
                    val source = File(value.getString("source"))
                    // optString turns a JSON null into the text "null". That text, or an empty
                    // value, means no source identity was recorded, which forces the review
                    // branch.
                    val sourceIdentity = value.optString("sourceIdentity").takeUnless {
                        it == "null" || it.isEmpty()
                    }
                    // An interrupted move either never happened (source still in place) or completed
                    // (the moved file now sits at the destination); anything else is left for review.
                    when {
                        // The source is untouched and there is no destination, so the move never
                        // happened: the receipt is dropped and nothing is repaired.
                        sourceIdentity != null && source.exists() && !destination.exists() &&
                            identity(source) == sourceIdentity -> {
                            clear(record)
                            continue
                        }
                        // The source is gone and the destination carries the source's old
                        // identity, so a rename completed. A copied file has a different inode and
                        // falls to the review branch instead.
                        sourceIdentity != null && !source.exists() && destination.exists() &&
                            identity(destination) == sourceIdentity -> {
                            value.put("destinationIdentity", sourceIdentity)
                            write(record, value)
                        }
                        else -> error("Recycle move outcome needs review; files and recovery record retained")
                    }
                }
                repair(c, record, value)
            } catch (e: Exception) {
                failures += e
            }

            // Only the first failure becomes the cause; the count says how many receipts remain.
            if (failures.isNotEmpty()) throw IOException(
                "${failures.size} recycle operation(s) need recovery; files retained",
                failures.first()
            )
        }
    }

    /**
     * Throws while any receipt still names this destination after a recovery attempt, so callers
     * do not act on a recycled file whose bookkeeping is incomplete.
     */
    fun requireSettled(c: Context, destination: String): Unit = synchronized(lock) {
        if (!pending(c)) return
        // Recovery errors are swallowed here; what counts is whether a receipt for this
        // destination survives. Unlike in recover, active receipts are included in the scan.
        runCatching { recover(c) }
        records(c).map { File(it.path.removeSuffix(".bak").removeSuffix(".new")) }
            .distinctBy { it.path }
            .filter { it.extension == "json" }
            .forEach { record ->
                val value = JSONObject(String(AtomicFile(record).readFully()))
                if (value.getString("destination") == destination)
                    error("This recycled file still needs metadata recovery; its file and original location record are retained")
            }
    }

    private fun repair(c: Context, file: File, value: JSONObject) {
        val source = File(value.getString("source"))
        val destination = File(value.getString("destination"))
        // Catches a destination that was swapped after confirmation, including when recover runs
        // long after the move.
        check(identity(destination) == value.getString("destinationIdentity")) {
            "Recycle destination changed; recovery retained"
        }
        // The item is rebuilt with its original name and folder, taken from the recorded source
        // path.
        val item = MediaItemObj(
            id = value.getLong("id"),
            uri = value.takeUnless { it.isNull("uri") }?.let { Uri.parse(it.getString("uri")) },
            nameRaw = source.name,
            folderName = source.parentFile?.name,
            folderPath = source.parent,
            mediaType = value.getInt("mediaType"),
            mimeType = value.takeUnless { it.isNull("mimeType") }?.getString("mimeType"),
            size = value.getLong("size")
        )
        // Maps destination to source with a new entry revision and recovery generation. A failed
        // commit throws and leaves the receipt for another attempt.
        check(
            RecycleRecordRevision.written(
                c.getSharedPreferences("recycle_origins", 0).edit()
                    .putString(destination.path, source.path),
                destination.path
            )
                .putString("recovery_generation", UUID.randomUUID().toString())
                .commit()
        ) { "Recycle origin needs recovery" }
        RecycleFileExtras.remember(c, destination)
        RecycleMediaState.recycled(c, item, destination.path, value.getJSONObject("state"))
        value.group()?.let { group ->
            val albums = c.getSharedPreferences("recycled_albums", 0)
            // Album data from the receipt is written only when the group entry is missing and data
            // was captured; an existing entry is left as it is.
            check(group in albums || value.isNull("groupData") || albums.edit()
                .putString(group, value.getString("groupData"))
                .putString("recovery_generation", UUID.randomUUID().toString())
                .commit()) { "Recycle album needs recovery" }
            RecycleAlbums.record(c, destination.path, group)
        }
        // The receipt is deleted last, so any failure above leaves it for recover to retry.
        clear(file)
    }

    private fun JSONObject.group() = if (isNull("group")) null else getString("group")
}
