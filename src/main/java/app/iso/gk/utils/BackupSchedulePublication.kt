/*
 * Runs the caller's write of the pending file, then moves it onto the target name inside one
 * canonical folder through ConfinedFileAccess. Cancellation passes through unchanged, and any
 * other failure becomes an IOException naming the pending path.
 */
package app.iso.gk.utils

import app.iso.gk.sync.ConfinedFileAccess

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlin.io.use

import kotlinx.coroutines.ensureActive

internal object BackupSchedulePublication {
    @Throws(IOException::class)
    suspend fun writeAndPublish(
        pending: File,
        target: File,
        writeVerified: suspend () -> Unit
    ) {
        // Both parents must equal this canonical folder, so a parent reached through a symlink or
        // "..", or one that differs from the target's, is rejected before anything is written.
        val folder = requireNotNull(target.parentFile).canonicalFile
        require(
            target.parentFile.absoluteFile == folder &&
                pending.parentFile?.absoluteFile == folder
        ) { "Backup publication paths must use the same selected directory" }
        require(target.name != pending.name) { "Backup publication paths must be different" }

        ConfinedFileAccess(folder).use { access ->
            try {
                writeVerified()
                // Throws if the coroutine was cancelled during the write, so a cancelled write is
                // never moved onto the target.
                coroutineContext.ensureActive()
                access.move(pending.name, target.name)
            } catch (error: CancellationException) {
                // Rethrown unchanged so the next catch does not wrap cancellation in an
                // IOException.
                throw error
            } catch (error: Exception) {
                throw IOException(
                    "Scheduled backup was not published. An incomplete or unverified file may remain " +
                        "at ${pending.path}. Previous backups were kept; review this file before " +
                        "retrying. ${error.message.orEmpty()}",
                    error
                )
            }
        }
    }
}
