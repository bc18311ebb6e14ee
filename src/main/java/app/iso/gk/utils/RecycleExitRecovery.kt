/*
 * Keeps a JSON receipt on disk for each recycle-bin restore or purge, so an exit cut short can
 * later be finished or rolled back without touching files whose state is unclear. prepare pins the
 * source file, snapshots the related preference entries and writes a PREPARED receipt, then adds
 * its path to the in-memory active set. After the caller moves or deletes the file, it may call
 * bindCopy, then finish, which checks file identities, marks the receipt VERIFIED and hands it to
 * repair. repair rewrites the metadata and deletes the receipt, and release must follow to close
 * handles and the lease. recover handles receipts left behind by earlier runs, and every public
 * entry point serializes on one lock.
 */
package app.iso.gk.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import android.util.AtomicFile
import app.iso.gk.model.MediaItemObj
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object RecycleExitRecovery {
    /**
     * prepare requires RESTORE to have a destination and PURGE to have none.
     */
    enum class Operation { RESTORE, PURGE }
    /**
     * In-memory owner of one prepared receipt. release closes lease and both handles, and
     * copyHandle can be set only once, by bindCopy.
     */
    data class Ticket(
        val file: File,
        val value: JSONObject,
        val lease: Closeable,
        val sourceHandle: ParcelFileDescriptor?,
        var copyHandle: ParcelFileDescriptor? = null
    )

    private val lock = Any()
    /**
     * Paths of receipts held by a live Ticket; recover skips them and confirmProviderPurge refuses
     * them, so an exit still in progress is never repaired underneath its caller.
     */
    private val active = mutableSetOf<String>()
    private fun directory(c: Context) = File(c.filesDir, "recycle-exit-recovery")

    // Backup and in-progress copies of a record collapse onto the record's own path.
    private fun records(c: Context) = RecoveryRecordStorage.records(directory(c))
        .map { File(it.path.removeSuffix(".bak").removeSuffix(".new")) }
        .distinctBy { it.path }.filter { it.extension == "json" }

    /**
     * A null listing, such as an I/O failure, counts as pending, because only a listing known to
     * be empty returns false.
     */
    fun pending(c: Context) = directory(c).let { it.exists() && it.listFiles()?.isEmpty() != true }
    /**
     * lstat does not follow symlinks, so a link at the path fails the regular-file check below
     * instead of borrowing its target's identity.
     */
    private fun identity(file: File): String = Os.lstat(file.path).let(::identity)

    // Device, inode, size and modification time together identify one regular file.
    private fun identity(st: StructStat): String {
        // Throwing here keeps the receipt and the file as they are, since no identity can be
        // trusted for them.
        if (!OsConstants.S_ISREG(st.st_mode))
            throw IllegalStateException("Recycle recovery file is not regular; retained")
        // A rename keeps device, inode, size and mtime, so a moved file still matches: for example
        // "8:1200:5000:77" before and after.
        return st.st_dev.toString() + ":" + st.st_ino + ":" + st.st_size + ":" + st.st_mtime
    }

    private fun write(file: File, value: JSONObject) =
        RecoveryRecordStorage.write(file, value.toString().toByteArray())
    private fun clear(file: File) = RecoveryRecordStorage.clear(file)

    /**
     * Null uri and mime are stored as JSON null so decode's isNull checks restore them as null.
     */
    private fun encode(item: MediaItemObj) = JSONObject()
        .put("id", item.id).put("uri", item.uri?.toString() ?: JSONObject.NULL)
        .put("name", item.nameRaw).put("folder", item.folderPath).put("type", item.mediaType)
        .put("mime", item.mimeType ?: JSONObject.NULL).put("size", item.size)
        .put("duration", item.duration).put("added", item.dateAdded).put("modified", item.dateModified)

    /**
     * folderName is not stored; it is taken from the last segment of the saved folder path.
     */
    private fun decode(value: JSONObject) = MediaItemObj(
        id = value.getLong("id"),
        uri = if (value.isNull("uri")) null else Uri.parse(value.getString("uri")),
        nameRaw = value.getString("name"),
        folderName = File(value.getString("folder")).name, folderPath = value.getString("folder"),
        mediaType = value.getInt("type"), mimeType = if (value.isNull("mime")) null else value.getString("mime"),
        size = value.getLong("size"), duration = value.getLong("duration"),
        dateAdded = value.getLong("added"), dateModified = value.getLong("modified")
    )

    /**
     * Steps run in a fixed order: the path is checked for unsettled receipts, then the lease is
     * taken, and every later failure undoes the receipt, handle and lease before rethrowing.
     */
    fun prepare(
        c: Context,
        item: MediaItemObj,
        operation: Operation,
        destination: File? = null,
        alreadyPurged: Boolean = false
    ): Ticket = synchronized(lock) {
        // A null folder or name throws here, before any lease exists, so nothing needs releasing.
        val source = File(checkNotNull(item.folderPath), checkNotNull(item.nameRaw))
        requireSettled(c, source.path)
        val lease = BackupReadOnly.beginRecycleMove()
        val file = File(directory(c), UUID.randomUUID().toString() + ".json")
        var handle: ParcelFileDescriptor? = null
        try {
            // Boolean equality: RESTORE needs a destination and PURGE forbids one, so PURGE with a
            // destination compares false to true and fails.
            check(operation == Operation.RESTORE == (destination != null))
            check(!alreadyPurged || operation == Operation.PURGE)
            check(destination == null || !destination.exists()) { "Restore destination already exists" }
            check(!alreadyPurged || !source.exists()) { "Deleted file is still present; recovery retained" }
            // The open descriptor makes the identity come from the very file being moved, and a
            // missing source leaves sourceIdentity as JSON null.
            if (source.exists()) handle = pinRecoveryFile(source)
            val group = RecycleAlbums.savedGroup(c, item)
            val state = RecycleMediaState.saved(c, item)
            // An already purged item is recorded as confirmed and VERIFIED at once, since there is
            // no file move left to check.
            val value = JSONObject().put("version", 2)
                .put("backend", if (alreadyPurged) "PROVIDER_CONFIRMED" else "LOCAL_FILE")
                .put("outcome", if (alreadyPurged) "VERIFIED" else "PREPARED")
                .put("operation", operation.name).put("item", encode(item))
                .put("source", source.path).put("sourceIdentity", handle?.let { identity(Os.fstat(it.fileDescriptor)) } ?: JSONObject.NULL)
                .put("destination", destination?.path ?: JSONObject.NULL)
                .put("destinationIdentity", JSONObject.NULL).put("confirmed", alreadyPurged)
                .put("state", state ?: JSONObject.NULL)
                .put("mediaGuard", RecycleMediaState.captureExit(c, item, state, destination))
                .put("group", group?.first ?: JSONObject.NULL)
                .put("groupData", group?.second ?: JSONObject.NULL)
                .put("metadataSnapshot", metadataSnapshot(c, item, group?.first))
            // The receipt is on disk before the path enters active, so a crash after this line
            // still leaves something for recover to find.
            write(file, value)
            active += file.path
            Ticket(file, value, lease, handle)
        } catch (error: Throwable) {
            // A receipt for an already purged file is not deleted, so metadata cleanup for a file
            // that is already gone stays recoverable.
            if (!alreadyPurged) AtomicFile(file).delete()
            handle?.close()
            lease.close()
            throw error
        }
    }

    /**
     * Finishes the bookkeeping after a provider deleted the file itself. With no receipt for the
     * path it creates and finishes one, and with exactly one matching PURGE receipt it verifies
     * and repairs that receipt.
     */
    fun confirmProviderPurge(c: Context, item: MediaItemObj) {
        synchronized(lock) {
            val source = File(checkNotNull(item.folderPath), checkNotNull(item.nameRaw))
            check(!source.exists()) { "A file exists at the deleted path; recovery retained" }
            // Every receipt is read and kept only if its source path equals the deleted path.
            val records = records(c).map { it to JSONObject(AtomicFile(it).readFully().toString(Charsets.UTF_8)) }
                .filter { it.second.getString("source") == source.path }
            if (records.isEmpty()) {
                val ticket = prepare(c, item, Operation.PURGE, alreadyPurged = true)
                try { finish(c, ticket) } finally { release(ticket) }
                return
            }
            check(records.size == 1) { "Multiple recycle receipts need review" }
            val (file, value) = records.single()
            // The receipt must not belong to a live Ticket and must describe a purge of the same
            // uri, or no receipt is touched.
            check(file.path !in active && value.getString("operation") == "PURGE" &&
                value.getJSONObject("item").optString("uri") == item.uri.toString()) { "Recycle ownership needs review" }
            // The verified state is written before repair, so if repair fails, recover sees a
            // confirmed receipt and retries only the metadata repair.
            BackupReadOnly.beginRecycleMove().use {
                verifyOutcome(value)
                write(file, value)
                repair(c, file, value)
            }
        }
    }

    fun bindCopy(ticket: Ticket, fd: FileDescriptor) {
        synchronized(lock) {
            check(ticket.file.path in active && ticket.copyHandle == null)
            // dup gives the ticket its own descriptor, which stays valid after the caller closes
            // fd and is closed by release.
            ticket.copyHandle = ParcelFileDescriptor.dup(fd)
        }
    }

    fun finish(c: Context, ticket: Ticket): MediaItemObj? = synchronized(lock) {
        check(ticket.file.path in active)
        // Works on a copy, so a failed check leaves ticket.value unchanged.
        val value = JSONObject(ticket.value.toString())
        if (value.getString("operation") == "RESTORE") {
            // Prefers the descriptor of a bound copy, otherwise the pinned source, which after a
            // rename is the same file.
            val owned = ticket.copyHandle ?: ticket.sourceHandle
                ?: error("Restored object ownership is unconfirmed; recovery retained")
            val ownedIdentity = Os.fstat(owned.fileDescriptor).let(::identity)
            // The destination path, checked with lstat, must be the exact file held open, not
            // something written there in its place.
            check(identity(File(value.getString("destination"))) == ownedIdentity) { "Restore destination was replaced; recovery retained" }
            value.put("destinationIdentity", ownedIdentity)
        } else check(!File(value.getString("source")).exists()) { "Deleted file is still present; recovery retained" }
        verifyOutcome(value)
        write(ticket.file, value)
        repair(c, ticket.file, value)
    }

    /**
     * Must follow every prepare, success or failure. The lease is closed even if closing a handle
     * throws.
     */
    fun release(ticket: Ticket) {
        synchronized(lock) {
            active -= ticket.file.path
            try { ticket.copyHandle?.close(); ticket.sourceHandle?.close() } finally { ticket.lease.close() }
        }
    }

    /**
     * Attempts recovery first and ignores its failure, then refuses if any receipt still names
     * path as source or destination.
     */
    fun requireSettled(c: Context, path: String) {
        synchronized(lock) {
            if (!pending(c)) return
            runCatching { recover(c) }
            records(c).asSequence().map { JSONObject(AtomicFile(it).readFully().toString(Charsets.UTF_8)) }
                .any { it.getString("source") == path || it.optString("destination") == path }
                .takeIf { it }?.let { error("This file still needs recycle recovery; files and records retained") }
        }
    }

    fun recover(c: Context) {
        synchronized(lock) {
            BackupReadOnly.beginRecycleMove().use {
                // Each receipt is handled on its own: one failure is collected and the rest are
                // still processed.
                val failures = records(c).filter { it.path !in active }.mapNotNull { file ->
                    try {
                        val value = JSONObject(AtomicFile(file).readFully().toString(Charsets.UTF_8))
                        validateOutcome(value)
                        if (value.optString("outcome") == "CANCELED") {
                            // A CANCELED receipt is deleted only while the original is still
                            // intact and no destination exists.
                            checkUnchangedOriginal(value)
                            clear(file)
                            return@mapNotNull null
                        }
                        if (!value.getBoolean("confirmed")) {
                            val source = File(value.getString("source"))
                            // Both an empty string and a literal "null" are treated as no recorded
                            // identity.
                            val originalIdentity = value.optString("sourceIdentity").takeIf { it.isNotEmpty() && it != "null" }
                            val destination = if (value.isNull("destination")) null else File(value.getString("destination"))
                            // The original is still in place untouched: the exit never happened.
                            if (originalIdentity != null && source.exists() && identity(source) == originalIdentity &&
                                (destination == null || !destination.exists())) {
                                // Version 2 receipts are marked CANCELED before clearing, so if
                                // clear fails the next pass takes the CANCELED branch and checks
                                // again.
                                if (value.getInt("version") == 2) { value.put("outcome", "CANCELED"); write(file, value) }
                                clear(file); return@mapNotNull null
                            }
                            // The only other outcome accepted is a completed move: source gone,
                            // destination present with the original identity. An unconfirmed PURGE
                            // always fails here because it has no destination.
                            check(destination != null && originalIdentity != null && !source.exists() &&
                                destination.exists() && identity(destination) == originalIdentity) {
                                "Recycle exit outcome is uncertain; recovery retained without moving or deleting files"
                            }
                            verifyOutcome(value)
                            value.put("destinationIdentity", originalIdentity)
                            write(file, value)
                        }
                        repair(c, file, value)
                        null
                    } catch (e: Exception) {
                        e
                    }
                }
                failures.takeIf { it.isNotEmpty() }?.let {
                    // One IOException reports the count, with the first failure as its cause.
                    throw IOException("${it.size} recycle exit operation(s) need recovery", it.first())
                }
            }
        }
    }

    /**
     * Rejects receipts whose version, backend or outcome this code does not know. Version 1
     * receipts only need a valid version.
     */
    private fun validateOutcome(value: JSONObject) {
        val version = value.getInt("version")
        check(version == 1 || version == 2) { "Unknown recycle recovery version" }
        if (version == 2) {
            check(value.getString("backend") in setOf("LOCAL_FILE", "PROVIDER_CONFIRMED")) {
                "Unknown recycle recovery backend"
            }
            val outcome = value.getString("outcome")
            check(outcome in setOf("PREPARED", "VERIFIED", "CANCELED")) {
                "Unknown recycle recovery outcome"
            }
            // confirmed must be true for VERIFIED and false for PREPARED or CANCELED.
            check(value.getBoolean("confirmed") == (outcome == "VERIFIED")) {
                "Inconsistent recycle recovery outcome"
            }
            // A provider-confirmed receipt can only describe a purge.
            check(value.getString("backend") != "PROVIDER_CONFIRMED" || value.getString("operation") == "PURGE")
        }
    }

    /**
     * Changes the given object in place, and only version 2 receipts also get the VERIFIED
     * outcome.
     */
    private fun verifyOutcome(value: JSONObject) {
        validateOutcome(value)
        check(value.optString("outcome") != "CANCELED") { "Canceled recycle operation needs review" }
        value.put("confirmed", true)
        if (value.getInt("version") == 2) value.put("outcome", "VERIFIED")
    }

    private fun checkUnchangedOriginal(value: JSONObject) {
        val source = File(value.getString("source"))
        check(!value.isNull("sourceIdentity") && source.exists() &&
            identity(source) == value.getString("sourceIdentity") &&
            (value.isNull("destination") || !File(value.getString("destination")).exists())) {
            "Canceled recycle outcome changed; files and recovery record retained"
        }
    }

    /**
     * Waits for the media scanner to index the restored file. Generic items wait 5 seconds and may
     * go on without a scanned uri, but all other items wait up to 30 seconds and fail without one.
     */
    private fun restoredItem(c: Context, item: MediaItemObj, destination: File): MediaItemObj {
        val latch = CountDownLatch(1)
        var scanned: Uri? = null
        MediaScannerConnection.scanFile(c, arrayOf(destination.path), null) { _, uri ->
            scanned = uri
            latch.countDown()
        }
        val indexed = latch.await(if (RecycleFileExtras.generic(item)) 5L else 30L, TimeUnit.SECONDS)
        check(RecycleFileExtras.generic(item) || (indexed && scanned != null)) {
            "File restored; media indexing still needs recovery"
        }
        // Without a scanned uri a file uri is used, so the id comes from MediaIdentity.externalId.
        val uri = scanned ?: Uri.fromFile(destination)
        val id = uri.lastPathSegment?.toLongOrNull()?.takeIf { uri.authority == "media" }
            ?: MediaIdentity.externalId(uri.toString())
        return item.copy(
            id = id, uri = uri, nameRaw = destination.name,
            name = destination.nameWithoutExtension,
            folderPath = destination.parent, folderName = destination.parentFile?.name
        )
    }

    /**
     * Saves the current value of each key the repair may change, plus each key's revision key,
     * across four preference stores, with a missing value stored as JSON null.
     */
    private fun metadataSnapshot(c: Context, item: MediaItemObj, group: String?): JSONObject {
        val identity = File(item.folderPath ?: "", item.nameRaw ?: "").absolutePath
        // distinct drops aliases that are equal, so no key is listed twice.
        val aliases = listOf(MediaArrivals.identity(item), item.uri.toString(), identity).distinct()
        val stores = mapOf(
            "recycle_origins" to aliases,
            "recycle_media_state" to aliases,
            "recycle_extra_files" to listOf(identity),
            "recycled_albums" to aliases.map { "member:$it" } + listOfNotNull(group)
        )
        return JSONObject().also { root ->
            stores.forEach { (storeName, keys) ->
                val values = c.getSharedPreferences(storeName, Context.MODE_PRIVATE).all
                root.put(storeName, JSONObject().also { store ->
                    (keys + keys.map(RecycleRecordRevision::key)).forEach { store.put(it, values[it] ?: JSONObject.NULL) }
                })
            }
        }
    }

    /**
     * Receipts without a snapshot skip the check. A key passes if it is now absent or still holds
     * its saved value, so a key that was null and now has a value fails.
     */
    private fun requireUnchangedMetadata(c: Context, value: JSONObject) {
        val snapshot = value.optJSONObject("metadataSnapshot") ?: return
        snapshot.keys().forEach { storeName ->
            val values = c.getSharedPreferences(storeName, Context.MODE_PRIVATE).all
            val expected = snapshot.getJSONObject(storeName)
            expected.keys().forEach { key ->
                val current = values[key]
                check(current == null || (!expected.isNull(key) && current == expected.get(key))) {
                    "Recycle metadata changed; newer records and recovery receipt retained"
                }
            }
        }
    }

    /**
     * Repairs in a fixed order and re-checks the metadata snapshot between steps, so a newer
     * change stops the work before more is rewritten. The receipt is deleted only after the
     * origins commit succeeds.
     */
    private fun repair(c: Context, file: File, value: JSONObject): MediaItemObj? {
        validateOutcome(value)
        check(value.getBoolean("confirmed")) { "Unverified recycle outcome cannot repair metadata" }
        requireUnchangedMetadata(c, value)
        val item = decode(value.getJSONObject("item"))
        val source = File(value.getString("source"))
        val restored = value.getString("operation") == "RESTORE"
        val result = if (restored) {
            val destination = File(value.getString("destination"))
            // The restored file must still match the identity verified in finish or recover.
            check(identity(destination) == value.getString("destinationIdentity")) { "Restored file changed; recovery retained" }
            restoredItem(c, item, destination)
        } else {
            check(!source.exists()) { "A file now exists at the deleted path; recovery retained" }
            null
        }
        val state = if (value.isNull("state")) null else value.getJSONObject("state")
        val group = if (value.isNull("group")) null else
            value.getString("group") to (if (value.isNull("groupData")) null else value.getString("groupData"))
        requireUnchangedMetadata(c, value)
        RecycleMediaState.recoverExit(
            c, item, result, state, value.optJSONObject("mediaGuard"), file.nameWithoutExtension
        )
        requireUnchangedMetadata(c, value)
        RecycleAlbums.removed(c, item, restored, group)
        requireUnchangedMetadata(c, value)
        RecycleFileExtras.forget(c, source)
        requireUnchangedMetadata(c, value)
        val editor = c.getSharedPreferences("recycle_origins", Context.MODE_PRIVATE).edit()
            .remove(item.uri.toString())
            .remove(source.path)
        RecycleRecordRevision.removed(editor, item.uri.toString())
        RecycleRecordRevision.removed(editor, source.path)
        // The origin removals and a new generation token go in one commit, and a false result
        // throws and keeps the receipt.
        check(editor.putString("recovery_generation", UUID.randomUUID().toString()).commit()) {
            "Recycle origin cleanup needs recovery"
        }
        clear(file)
        // Cached media items are cleared last, after the files and metadata are settled.
        MediaItemsCache.clear(c)
        return result
    }
}
