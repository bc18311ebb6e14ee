/*
 * Overwrites a media item in place with an edited file, checking the result by SHA-256 and rolling
 * back from a local backup on failure. replace runs the overwrite through ContentResolver streams
 * opened in truncating mode, then tells the system the item changed. replaceStreams first copies
 * the original to a backup under filesDir/overwrite-recovery and writes a JSON journal beside it.
 * It then writes the edit and rereads the target to compare digests. Backup and journal are
 * deleted afterwards unless restoring the original failed.
 */
package app.iso.gk.ui.edit

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

object VerifiedMediaOverwrite {
    /**
     * Change notification happens only after replaceStreams returns normally, so an exception
     * leaves media indexes untouched.
     */
    suspend fun replace(context: Context, uri: Uri, edited: File) = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        replaceStreams(
            filesDir = context.filesDir,
            sourceId = uri.toString(),
            edited = edited,
            read = { requireNotNull(resolver.openInputStream(uri)) },
            write = { requireNotNull(resolver.openOutputStream(uri, "rwt")) },
        )
        // file URIs are rescanned by path; other URIs get their modification time updated and
        // observers notified.
        if (uri.scheme == "file") {
            MediaScannerConnection.scanFile(context, arrayOf(uri.path), null, null)
        } else {
            // Any exception from the metadata update is discarded so notifyChange still runs.
            runCatching {
                resolver.update(
                    uri,
                    ContentValues().apply {
                        put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
                    },
                    null,
                    null,
                )
            }
            resolver.notifyChange(uri, null)
        }
    }

    suspend fun replaceStreams(
        filesDir: File,
        sourceId: String,
        edited: File,
        read: () -> InputStream,
        write: () -> OutputStream,
    ): Unit = withContext(Dispatchers.IO) {
        // A missing or zero-length edit is rejected before the original is read or touched.
        require(edited.isFile && edited.length() > 0) { "Edited file is empty" }
        val directory = File(filesDir, "overwrite-recovery").apply { mkdirs() }
        // createTempFile gives each call a unique backup name, so concurrent replacements never
        // share recovery files.
        val backup = File.createTempFile("overwrite-backup-", ".bin", directory)
        val journal = File("${backup.path}.json")
        var retainRecovery = false
        try {
            // The sync forces the backup onto disk before the original can be truncated.
            requireNotNull(read()).use { input -> backup.outputStream().use { output -> input.copyTo(output); output.fd.sync() } }
            val originalDigest = digest(backup.inputStream())
            val editedDigest = digest(edited.inputStream())
            // The journal records where the backup of the original lives until the overwrite is verified.
            journal.writeText(
                JSONObject().put("original_uri", sourceId).put("backup", backup.path).toString(),
            )

            var failure: Exception? = null
            // Stays false if cancellation is detected before write() is opened, so the original
            // needs no restore in that case.
            var writeStarted = false
            try {
                coroutineContext.ensureActive()
                writeStarted = true
                requireNotNull(write()).use { output -> edited.inputStream().use { input -> input.copyTo(output) } }
                check(digest(requireNotNull(read())).contentEquals(editedDigest)) { "Saved file verification failed" }
            } catch (error: Exception) {
                failure = error
            }

            if (failure != null) {
                // A reread that throws counts as not intact, which forces a restore attempt.
                val intactOriginal = runCatching {
                    digest(read()).contentEquals(originalDigest)
                }.getOrDefault(false)
                // Restore the original from the backup if the failed write already altered it.
                if (writeStarted && !intactOriginal) {
                    try {
                        // NonCancellable lets the restore finish even when the failure was itself
                        // a cancellation.
                        withContext(NonCancellable) {
                            requireNotNull(write()).use { output -> backup.inputStream().use { input -> input.copyTo(output) } }
                            check(digest(requireNotNull(read())).contentEquals(originalDigest)) {
                                "Check failed."
                            }
                        }
                    } catch (restoreFailure: Exception) {
                        // Backup and journal are kept so the path in the error message still
                        // points at a real file.
                        retainRecovery = true
                        throw IOException(
                            "Original could not be restored. A recovery copy was retained at ${backup.path}",
                            restoreFailure,
                        )
                    }
                }
                throw failure
            }
            backup.delete()
            journal.delete()
        } catch (error: Throwable) {
            // Any other failure, including the rethrown write failure, deletes the recovery files.
            if (!retainRecovery) {
                backup.delete()
                journal.delete()
            }
            throw error
        }
    }

    /**
     * Consumes and closes the stream, so each verification needs a fresh read() call.
     */
    private fun digest(input: InputStream): ByteArray = input.use { stream ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        digest.digest()
    }
}
