package app.iso.gk.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SettingsBackup(
    internal val app: Context,
    private val onCategoryResult: (Category, String) -> Unit
) {
    enum class Category(val title: String) {
        SETTINGS("Settings and layouts"),
        FAVORITES("Favorites and collections"),
        PINS("Media and album pins"),
        STARS("Starred split views"),
        AUTOMATION("Auto-organize rules"),
        DUPLICATES("Saved duplicate scans and history"),
        FINGERPRINTS("Fingerprint cache (can be large)"),
        NOTES("Notes and attachments"),
        TODOS("To-do lists, attachments and reminders"),
        VOICE("Voice recordings")
    }

    private suspend fun saveAdmitted(
        destination: Uri,
        categories: Set<Category>,
        staged: Staged?,
        createNew: Boolean = false
    ): String {
        return withContext(Dispatchers.IO) {
            report("Preparing backup")
            val capture = staged ?: capture(categories, true)
            // A staged capture is used only if it covers exactly the selected categories; a subset
            // or superset is rejected rather than saved.
            if (capture.categories != categories) throw IllegalArgumentException("Review the selected backup options again")
            val summary = JSONObject(File(capture.directory, "manifest.json").readText()).getJSONObject("summary")
            categories.forEach { onCategoryResult(it, "${summary.getString(it.name)} · Gathered; saving pending") }
            report("Writing backup file")
            // Kept so the plain callbacks passed to the copy and create helpers can check for
            // cancellation of this save.
            val saveCoroutine = currentCoroutineContext()
            var createdDocument: BackupCreatedDocument? = null
            try {
                if (createNew) {
                    createdDocument = BackupCreatedDocument.create(
                        app,
                        destination,
                        "obvoTo-${System.currentTimeMillis()}.obvoto"
                    ) { saveCoroutine.ensureActive() }
                }
                val outputUri = createdDocument?.uri ?: destination

                // Writes the staged files as a ZIP archive, then reads the saved file back and compares the manifests.
                suspend fun writeAndVerify(destinationOutput: OutputStream?): String {
                    // The ZIP and output stream are closed before reading back, so the archive is
                    // complete when verification reads the saved file.
                    destinationOutput.use { output ->
                        ZipOutputStream(requireNotNull(output) { "Cannot write this location" }).use { zip ->
                            // The reference index and its side files are not part of the archive.
                            capture.directory.walkTopDown().filter {
                                it.isFile &&
                                    it.name != "reference-index.db" &&
                                    !it.name.startsWith("reference-index.db-")
                            }.forEach { file ->
                                val entry = file.relativeTo(capture.directory).invariantSeparatorsPath
                                zip.putNextEntry(ZipEntry(entry))
                                file.inputStream().use { input -> BackupIO.copy(input, zip) { saveCoroutine.ensureActive() } }
                                zip.closeEntry()
                            }
                        }
                    }
                    report("Checking saved backup")
                    val verifiedCapture = try {
                        stageDocument(outputUri, createdDocument)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        categories.forEach { onCategoryResult(it, "Saved; verification failed") }
                        throw IllegalStateException("Backup verification failed. Do not rely on this export for recovery. An incomplete file may remain at the selected location; review it and save a new backup. ${error.message.orEmpty()}", error)
                    }
                    try {
                        // The whole manifest text must match exactly, not just the summary.
                        val savedHash = File(capture.directory, "manifest.json").readText()
                        val verifiedHash = File(verifiedCapture.directory, "manifest.json").readText()
                        if (savedHash != verifiedHash) throw IllegalStateException("Saved backup does not match the gathered data")
                        val savedSummary = JSONObject(savedHash).getJSONObject("summary")
                        categories.forEach { onCategoryResult(it, "${savedSummary.getString(it.name)} · Saved and verified") }
                    } finally {
                        // The read-back staging is discarded whether or not the manifests match.
                        verifiedCapture.discard()
                    }
                    // A newly created document is marked verified only after the manifest
                    // comparison passes.
                    createdDocument?.verified()
                    return "Backup saved and verified. All selected options passed the saved-file checksum check."
                }

                when {
                    createdDocument != null -> {
                        // Checked before opening the output, so a cancelled save writes nothing to
                        // the new document.
                        saveCoroutine.ensureActive()
                        writeAndVerify(createdDocument.openOutput())
                    }
                    destination.scheme == ContentResolver.SCHEME_FILE -> {
                        val path = destination.path ?: throw IllegalArgumentException("Required value was null.")
                        BackupIO.createOutput(File(path)) { saveCoroutine.ensureActive() }.use { writeAndVerify(it) }
                    }
                    else -> writeAndVerify(
                        BackupDocumentExport.openEmptyDocument(
                            { app.contentResolver.openInputStream(destination) },
                            { app.contentResolver.openOutputStream(destination, "wt") },
                            { saveCoroutine.ensureActive() }
                        )
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only when a new document was created is the error wrapped with its URI;
                // otherwise the original error is rethrown.
                throw createdDocument?.let {
                    IOException("Backup not verified. An incomplete file may remain in the chosen folder (${it.uri}). Keep your previous backup and save a new one. ${error.message.orEmpty()}", error)
                } ?: error
            } finally {
                // Runs on success, failure and cancellation, so a passed-in staged capture is also
                // discarded here.
                capture.discard()
            }
        }
    }

    suspend fun capture(categories: Set<Category>, reportCategories: Boolean = false): Staged = withAdmission {
        withContext(Dispatchers.IO) {
            captureOnIo(categories, reportCategories)
        }
    }

}
