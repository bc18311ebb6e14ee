/*
 * Stores recovery records as files and makes each write and removal durable by fsyncing the
 * containing directory. write prepares directories from the root down, writes through AtomicFile,
 * syncs the data, reads it back to compare, then syncs the directory. clear deletes through
 * AtomicFile, checks that no .bak or .new sibling remains, and syncs the directory. A thread-local
 * hook lets device tests inject a failure before any directory sync.
 */
package app.iso.gk.utils

import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import app.iso.gk.sync.ConfinedFileNative
import java.io.File
import java.io.IOException

internal object RecoveryRecordStorage {
    // Test hook invoked before each directory fsync on the current thread.
    private val syncFault = ThreadLocal<((File) -> Unit)?>()

    /**
     * Runs only when the obvoto.deviceTest system property is true and no hook is set on this
     * thread; the hook is removed even if block throws.
     */
    internal fun <T> withSyncFaultForTest(fault: (File) -> Unit, block: () -> T): T {
        check(java.lang.Boolean.getBoolean("obvoto.deviceTest"))
        check(syncFault.get() == null)
        syncFault.set(fault)
        try { return block() } finally { syncFault.remove() }
    }

    private fun syncDirectory(directory: File) {
        // The hook runs before the fsync, so a throwing test fault stops the sync entirely.
        syncFault.get()?.invoke(directory)
        ParcelFileDescriptor.adoptFd(ConfinedFileNative.pin(directory.path))
            .use { Os.fsync(it.fileDescriptor) }
    }

    private fun ensureDirectory(directory: File, root: File) {
        // Recurses up to root first, so each parent exists before its child is created; each level
        // then syncs its own parent, including root's parent.
        require(directory.toPath().normalize().startsWith(root.toPath().normalize()))
        if (directory != root) ensureDirectory(checkNotNull(directory.parentFile), root)
        if (!directory.exists() && !directory.mkdir()) error("Cannot prepare recovery directory")
        // lstat does not follow links, so a symlink to a directory is rejected.
        if (!OsConstants.S_ISDIR(Os.lstat(directory.path).st_mode)) {
            error("Recovery parent is not a directory")
        }
        syncDirectory(checkNotNull(directory.parentFile))
    }

    fun records(directory: File): Array<File> {
        if (!directory.exists()) return emptyArray()
        // Using the parent as root means only this directory itself is checked.
        ensureDirectory(directory, checkNotNull(directory.parentFile))
        syncDirectory(directory)
        return directory.listFiles() ?: error("Recovery records unavailable; retained")
    }

    fun write(
        file: File,
        bytes: ByteArray,
        root: File = checkNotNull(file.parentFile).parentFile ?: error("Required value was null.")
    ) {
        val directory = checkNotNull(file.parentFile)
        ensureDirectory(directory, root)
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(bytes)
            output.fd.sync()
            atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
        // Confirms the committed file holds exactly the bytes written.
        val stable = atomic.readFully()
        if (!stable.contentEquals(bytes)) error("Cannot verify recovery record")
        syncDirectory(directory)
    }

    fun clear(file: File) {
        val directory = checkNotNull(file.parentFile)
        AtomicFile(file).delete()
        val remaining = listOf(file, File("${file.path}.bak"), File("${file.path}.new"))
        check(remaining.none { it.exists() }) { "Recovery record could not be cleared" }
        // Deletion has already happened here, so a sync failure is reported as unconfirmed
        // durability rather than a failed removal.
        try {
            syncDirectory(directory)
        } catch (error: Exception) {
            throw IOException(
                "Recovery record is absent locally; durable removal is unconfirmed. " +
                    "Retry recovery, not the media operation.",
                error
            )
        }
    }
}
