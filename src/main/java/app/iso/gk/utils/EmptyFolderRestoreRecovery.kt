/*
 * Restores an empty folder recorded in the "recycled_albums" preferences so that a crash at any
 * step leaves a JSON record to finish or review later. prepare checks the entry, pins the target's
 * parent, makes a fresh directory in a staging area on the same device and writes an unconfirmed
 * record. publish has native code put that directory in place. complete confirms the record, and
 * repair applies album metadata, drops the preference entry and clears the record. restore runs
 * these in order and always calls release. recover, review and keepCurrentSettings handle records
 * left behind, while lock and active keep in-flight records out of those scans.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import app.iso.gk.sync.ConfinedFileNative
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.UUID
import org.json.JSONObject

object EmptyFolderRestoreRecovery {
    /**
     * Serializes every record, descriptor and preference step in this object, so prepare, recover
     * and review never interleave.
     */
    private val lock = Any()
    /**
     * Paths of record files owned by a live Ticket, added at the end of prepare and removed in
     * release; review and recover skip them.
     */
    private val active = mutableSetOf<String>()
    /**
     * Handles held from prepare until release, which closes the three descriptors and the lease.
     */
    data class Ticket(
        val file: File,
        val value: JSONObject,
        val stageParent: ParcelFileDescriptor,
        val owned: ParcelFileDescriptor,
        val targetParent: ParcelFileDescriptor,
        val lease: Closeable
    )
    /**
     * snapshot is the record's exact text at review time; keepCurrentSettings refuses to act once
     * the file no longer matches it.
     */
    data class Review(
        val receiptName: String,
        val snapshot: String,
        val path: String
    )

    private fun directory(c: Context) =
        File(c.filesDir, "empty-folder-restore")
    fun pending(c: Context): Boolean {
        val root = directory(c)
        // A directory that exists but cannot be listed (null) counts as pending, as does any
        // entry, including leftover .bak or .new files.
        return root.exists() && root.listFiles().let { it == null || it.isNotEmpty() }
    }
    /**
     * Builds a device:inode key, so st_dev 66309 and st_ino 12 give "66309:12"; a descriptor that
     * is not a directory fails the check.
     */
    private fun identity(fd: ParcelFileDescriptor): String {
        val st = Os.fstat(fd.fileDescriptor)
        check(OsConstants.S_ISDIR(st.st_mode))
        return "${st.st_dev}:${st.st_ino}"
    }

    /**
     * adoptFd takes ownership of the raw descriptor, so closing the result closes it.
     */
    private fun pin(path: File): ParcelFileDescriptor =
        ParcelFileDescriptor.adoptFd(ConfinedFileNative.pin(path.path))

    private fun write(file: File, value: JSONObject) =
        RecoveryRecordStorage.write(
            file,
            value.toString().toByteArray(Charsets.UTF_8)
        )
    private fun clear(file: File) = RecoveryRecordStorage.clear(file)

    /**
     * Folds "x.json.bak" and "x.json.new" into "x.json" so each record counts once, then matches
     * on id. No match or finished metadata yields null, and more than one match throws without
     * changes. Otherwise the folder at path must still have the recorded identity.
     */
    internal fun review(c: Context, id: String): Review? = synchronized(lock) {
        RecoveryRecordStorage.records(directory(c))
            .map { File(it.path.removeSuffix(".bak").removeSuffix(".new")) }
            .distinctBy { it.path }
            .filter { it.extension == "json" && it.path !in active }
            .map { it to String(AtomicFile(it).readFully(), Charsets.UTF_8) }
            .filter { (_, text) -> JSONObject(text).optString("id") == id }
            .takeIf { it.isNotEmpty() }?.also {
                check(it.size == 1) {
                    "More than one restore record needs review; no changes made"
                }
            }?.single()
            ?.let { (file, text) ->
                val value = JSONObject(text)
                // An unconfirmed record means publication may not have happened, so it is never
                // offered for review.
                check(value.getInt("version") == 1 &&
                    value.optBoolean("confirmed")) {
                    "Folder publication is unconfirmed; recovery record kept"
                }
                if (!value.optBoolean("metadataDone")) {
                    checkTarget(value)
                    Review(file.name, text, value.getString("path"))
                } else {
                    null
                }
            }
    }

    /**
     * Resolves a reviewed record without applying its album metadata: it marks metadataDone, so
     * repair skips straight to removing the preference entry and clearing the record.
     */
    internal fun keepCurrentSettings(c: Context, review: Review) =
        synchronized(lock) {
            BackupReadOnly.requireWritable()
            BackupReadOnly.beginRecycleMove().use {
            // Only a bare name ending in ".json" is accepted, so the receipt cannot point outside
            // the record directory.
            require(review.receiptName == File(review.receiptName).name &&
                review.receiptName.endsWith(".json"))
            val file = File(directory(c), review.receiptName)
            check(file.path !in active)
            val text = String(AtomicFile(file).readFully(), Charsets.UTF_8)
            check(text == review.snapshot) {
                "Restore changed while review was open; review it again"
            }
            val value = JSONObject(text)
            check(value.getInt("version") == 1 &&
                value.optBoolean("confirmed") &&
                !value.optBoolean("metadataDone"))
            checkTarget(value)
            val recycled = c.getSharedPreferences(
                "recycled_albums",
                Context.MODE_PRIVATE
            )
            val current = recycled
                .getString(value.getString("id"), null)
            // The entry must be either gone or identical to the one the restore started from.
            check(current == null ||
                current == value.getString("original")) {
                "Recycle entry changed; recovery record kept"
            }
            value.put("metadataResolution", "user-kept-current")
                .put("metadataDone", true)
            // Persisting metadataDone before repair means a crash afterwards leaves a record whose
            // recovery will not touch metadata.
            write(file, value)
            repair(c, file, value)
            }
        }
    internal fun prepare(c: Context, id: String): Ticket = synchronized(lock) {
        BackupReadOnly.requireWritable()
        // The lease is closed by the catch below on failure; on success it passes to the Ticket.
        val lease = BackupReadOnly.beginRecycleMove()
        var parent: ParcelFileDescriptor? = null
        var stageParent: ParcelFileDescriptor? = null
        var owned: ParcelFileDescriptor? = null
        try {
            val pref = c.getSharedPreferences(
                "recycled_albums",
                Context.MODE_PRIVATE
            )
            val text = checkNotNull(pref.getString(id, null))
            val value = JSONObject(text)
            check(value.optBoolean("empty"))
            val path = File(value.getString("path"))
            val targetParent = checkNotNull(path.parentFile)
            check(targetParent.isDirectory) {
                "Restore the parent folder first. The Recycle Bin entry was kept."
            }
            // NOFOLLOW_LINKS makes a dangling symlink count as occupying the location.
            check(!Files.exists(path.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                "A folder or file already occupies this location. The Recycle Bin entry was kept."
            }
            parent = pin(targetParent)
            val targetDevice = Os.fstat(parent.fileDescriptor).st_dev
            // Prefer an app-owned directory on the target's device; otherwise stage beside the target.
            val algorithmStaging =
                (listOf(c.filesDir) +
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // filesDir is listed first, so it wins when it shares the device; external
                        // dirs are considered only from R on, with null entries dropped.
                        c.getExternalFilesDirs(null).filterNotNull()
                    } else {
                        emptyList()
                    })
                    .filter { it.isDirectory }
                    .firstOrNull { candidate ->
                        runCatching {
                            // A candidate whose stat fails is treated as being on another device.
                            Os.stat(candidate.path).st_dev == targetDevice
                        }.getOrDefault(false)
                    }
            // With no app directory on the target's device, a hidden ".empty-stage-<uuid>"
            // directory is made in the target's parent; failing that, the restore stops.
            val stageBase = algorithmStaging
                ?: File(targetParent, ".empty-stage-${UUID.randomUUID()}").also {
                    check(runCatching { it.mkdir() }.getOrDefault(false)) {
                        "Safe restore staging is unavailable on this storage. The Recycle Bin entry was kept."
                    }
                }
            // Fallback is recognised by the name prefix: it holds the stage directly, while app
            // directories use a shared "empty-restore-staging" subdirectory.
            val fallbackStaging = stageBase.name.startsWith(".empty-stage-")
            val staging = if (fallbackStaging) {
                stageBase
            } else {
                File(stageBase, "empty-restore-staging").also {
                    check(it.isDirectory || it.mkdir())
                }
            }
            stageParent = pin(staging)
            val stage = File(
                staging,
                UUID.randomUUID().toString()
            ).also { check(it.mkdir()) }
            // The stage's own descriptor travels with the ticket, so its identity can be checked
            // after publication moves it.
            owned = pin(stage)
            val ticket = JSONObject()
                .put("version", 1)
                .put("id", id)
                .put("original", text)
                .put("path", path.path)
                .put("stage", stage.path)
                .put("identity", identity(owned))
                .put("confirmed", false)
                .put("fallbackStaging", fallbackStaging)
            val ticketFile = File(
                directory(c),
                "${UUID.randomUUID()}.json"
            )
            // The record is written before the path joins active; if writing throws, the catch
            // closes every handle.
            write(ticketFile, ticket)
            active += ticketFile.path
            return Ticket(ticketFile, ticket, stageParent, owned, parent, lease)
        } catch (e: Throwable) {
            // Handles close in reverse order of opening and close errors are swallowed so the
            // original failure is rethrown.
            listOf(owned, stageParent, parent).forEach {
                runCatching { it?.close() }
            }
            lease.close()
            throw e
        }
    }

    /**
     * Passes both parent descriptors with the stage and target names, plus the stage's descriptor,
     * to ConfinedFileNative.publishDirectory.
     */
    internal fun publish(ticket: Ticket) = synchronized(lock) {
        check(ticket.file.path in active)
        ConfinedFileNative.publishDirectory(
            ticket.stageParent.fd,
            File(ticket.value.getString("stage")).name,
            ticket.owned.fd,
            ticket.targetParent.fd,
            File(ticket.value.getString("path")).name
        )
    }

    /**
     * Requires the pinned stage to keep its identity and the target path to resolve to it before
     * confirming. The record is reread from disk and confirmed before repair applies metadata.
     */
    internal fun complete(c: Context, ticket: Ticket) = synchronized(lock) {
        check(ticket.file.path in active)
        check(identity(ticket.owned) == ticket.value.getString("identity"))
        checkTarget(ticket.value)
        val value = JSONObject(String(AtomicFile(ticket.file).readFully(), Charsets.UTF_8))
            .put("confirmed", true)
        write(ticket.file, value)
        repair(c, ticket.file, value, applyMetadata = true)
        if (ticket.value.optBoolean("fallbackStaging")) {
            // File.delete removes only an empty directory, so a non-empty fallback staging
            // directory stays until release.
            File(ticket.value.getString("stage")).parentFile?.delete()
        }
    }

    /**
     * Leaves active first, attempts every close even after one fails, and rethrows only the last
     * close failure after the lease is closed.
     */
    internal fun release(t: Ticket) = synchronized(lock) {
        active -= t.file.path
        var failure: Throwable? = null
        runCatching { t.owned.close() }.onFailure { failure = it }
        runCatching { t.stageParent.close() }
            .onFailure { failure = it }
        runCatching { t.targetParent.close() }
            .onFailure { failure = it }
        if (t.value.optBoolean("fallbackStaging")) {
            // Removes the fallback staging directory with anything still inside, such as an
            // unpublished stage.
            File(t.value.getString("stage")).parentFile?.deleteRecursively()
        }
        t.lease.close()
        failure?.let { throw it }
    }

    /**
     * Returns true only after every step succeeds; otherwise it throws
     * RecycleOperationPendingException. Errors from prepare keep the Recycle Bin entry, while
     * later errors also keep the record file for recover.
     */
    fun restore(c: Context, id: String): Boolean {
        val ticket = try {
            prepare(c, id)
        } catch (e: Exception) {
            throw RecycleOperationPendingException(
                e.message ?: "Folder restore needs review; Recycle Bin entry kept",
                e
            )
        }
        try {
            publish(ticket)
            complete(c, ticket)
        } catch (error: Exception) {
            throw RecycleOperationPendingException(
                "Folder restore needs recovery. Files and the recovery record were kept.",
                error
            )
        } finally {
            release(ticket)
        }
        return true
    }

    /**
     * Opening the path as a directory and comparing its device:inode detects a folder that was
     * replaced or moved; use closes the descriptor.
     */
    private fun checkTarget(value: JSONObject) {
        pin(File(value.getString("path"))).use {
            check(identity(it) == value.getString("identity")) {
                "Restored folder was replaced or moved; recovery retained"
            }
        }
    }

    /**
     * Safe to rerun for a confirmed record: metadata runs only once, guarded by metadataStarted
     * and metadataDone, and each write is made before the effect it guards.
     */
    private fun repair(
        c: Context,
        file: File,
        value: JSONObject,
        applyMetadata: Boolean = false
    ) {
        checkTarget(value)
        val pref = c.getSharedPreferences("recycled_albums", Context.MODE_PRIVATE)
        val id = value.getString("id")
        val original = value.getString("original")
        val current = pref.getString(id, null)
        check(current == null || current == original) {
            "Recycle Bin entry changed; recovery retained"
        }
        val albumJson = JSONObject(original)
        val path = value.getString("path")
        if (!value.optBoolean("metadataDone")) {
            // Called from recover, applyMetadata is false, so a record without metadataDone throws
            // and the record is kept for review.
            check(applyMetadata && !value.optBoolean("metadataStarted")) {
                "Folder metadata outcome is uncertain; newer settings and recovery record were kept"
            }
            // Written before any metadata change, so a crash midway leaves "started but not done"
            // and a later repair refuses to apply it again.
            value.put("metadataStarted", true)
            write(file, value)
            // favorite wins over pinned: an album with both true is only marked as a favourite.
            if (albumJson.optBoolean("favorite")) {
                AlbumFavorites.set(c, listOf(path), true)
            }
            if (!albumJson.optBoolean("favorite") &&
                albumJson.optBoolean("pinned")
            ) {
                SettingsSharedPrefs.pinAlbumKeys(setOf(path), c)
            }
            // When no document id can be derived from the path, no created-album entry is
            // remembered.
            FolderRenamePaths.documentId(path)?.let {
                val uri = DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents",
                    it
                )
                CreatedAlbums.remember(
                    c,
                    uri,
                    albumJson.getString("name"),
                    path
                )
            }
            checkTarget(value)
            value.put("metadataDone", true)
            write(file, value)
        }
        checkTarget(value)
        // The entry removal and a new recovery_generation share one commit; a false result throws
        // and keeps the record.
        check(
            pref.edit()
                .remove(id)
                .putString("recovery_generation", UUID.randomUUID().toString())
                .commit()
        ) { "Folder restored; bookkeeping needs recovery" }
        // Cleared last, so any earlier failure leaves the record for another repair or review.
        clear(file)
    }

    /**
     * Repairs every confirmed record not in active and never repeats directory creation. Each
     * record's error is collected so one bad record does not block the rest; for example, two
     * failures out of three give "2 empty-folder restore operation(s) need review" with the first
     * as cause.
     */
    fun recover(c: Context) = synchronized(lock) {
        BackupReadOnly.requireWritable()
        BackupReadOnly.beginRecycleMove().use {
        val root = directory(c)
        val errors = mutableListOf<Exception>()
        RecoveryRecordStorage.records(root)
            .map { File(it.path.removeSuffix(".bak").removeSuffix(".new")) }
            .distinctBy { it.path }
            .filter { it.extension == "json" && it.path !in active }
            .forEach {
            try {
                val value = JSONObject(String(AtomicFile(it).readFully(), Charsets.UTF_8))
                check(value.getInt("version") == 1)
                if (value.getBoolean("confirmed")) {
                    repair(c, it, value)
                } else {
                    error("Folder publication outcome uncertain; retained without repeating restore")
                }
            } catch (e: Exception) {
                errors += e
            }
            }
        if (errors.isNotEmpty()) {
            throw IOException(
                "${errors.size} empty-folder restore operation(s) need review; no directory creation replayed",
                errors.first()
            )
        }
        }
    }
}
