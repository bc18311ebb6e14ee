package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SettingsBackup(
    private val app: Context,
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

    // Records a gathered category in the capture summary and optionally reports it.
    private fun gathered(summary: JSONObject, reportCategories: Boolean, category: Category, detail: String) {
        summary.put(category.name, detail)
        if (reportCategories) {
            onCategoryResult(category, "$detail \u00b7 Gathered; saving pending")
        }
    }

    // Counts the entries of a JSON array stored as a string preference value.
    private fun arrayCount(preferences: JSONObject, name: String, key: String): Int =
        JSONArray(preferences.optJSONObject(name)?.optJSONObject(key)?.optString("value", "[]") ?: "[]").length()

    suspend fun stage(uri: Uri): Staged = stageDocument(uri)

    private suspend fun stageDocument(uri: Uri, created: BackupCreatedDocument? = null): Staged =
        withContext(Dispatchers.IO) {
            val dir = directory()
            try {
                report("Opening backup")
                var total = 0L
                val seen = HashSet<String>()
                // A freshly created document is read back through its own verification stream
                // rather than through the uri.
                val stream = created?.openVerification() ?: app.contentResolver.openInputStream(uri)
                // openInputStream can return null for some providers.
                requireNotNull(stream)
                ZipInputStream(stream).use { zip ->
                    while (true) {
                        ensureActive()
                        val entry = zip.nextEntry ?: break
                        BackupFilePolicy.validate(entry.name, 0L)
                        // A repeated name would overwrite an already extracted file, and the seen
                        // set is later compared with the manifest.
                        require(seen.add(entry.name)) { "Duplicate backup entry" }
                        require(seen.size <= 50032) { "Backup contains too many files" }
                        var written = 0L
                        val file = File(dir, entry.name)
                        file.parentFile!!.mkdirs()
                        FileOutputStream(file).use { out ->
                            val buffer = ByteArray(32768)
                            while (true) {
                                ensureActive()
                                val read = zip.read(buffer)
                                if (read < 0) break
                                // Free space is checked before every chunk is written, because
                                // entry sizes in the archive are not relied on.
                                BackupStagingSpace.requireAvailable(dir.usableSpace, read)
                                total += read
                                written += read
                                // The running total across all entries is checked here, so the
                                // size limit applies to the whole backup, not to each file.
                                BackupFilePolicy.validate(entry.name, total)
                                // Metadata files are read fully into memory, so they are size-limited.
                                require(!entry.name.endsWith(".json") || written <= 8388608L) {
                                    "Backup metadata is too large"
                                }
                                out.write(buffer, 0, read)
                            }
                        }
                        zip.closeEntry()
                    }
                }
                // A backup without a manifest entry fails here, because the file was never
                // extracted.
                val manifest = JSONObject(File(dir, "manifest.json").readText())
                // Accepts versions 1 and 2 only.
                require(manifest.getString("format") == "obvoTo.settings" && manifest.getInt("version") in 1 until 3) {
                    "Unsupported backup version"
                }
                val checksums = manifest.getJSONObject("checksums")
                // Every extracted file except the manifest must have a checksum, and nothing more.
                require(checksums.keys().asSequence().toSet() == seen - "manifest.json") {
                    "Backup contents do not match manifest"
                }
                val names = checksums.keys().asSequence().toList()
                report("Verifying backup", 0L, names.size.toLong())
                names.forEachIndexed { index, name ->
                    require(digest(File(dir, name)) == checksums.getString(name)) { "Backup checksum failed" }
                    report("Verifying backup", index + 1L, names.size.toLong())
                }
                val categories = manifest.getJSONArray("categories")
                // An unknown category name makes valueOf throw, which fails the whole stage.
                val chosen = (0 until categories.length()).map { Category.valueOf(categories.getString(it)) }.toSet()
                Staged(dir, chosen, manifest.getLong("created"))
            } catch (e: Throwable) {
                dir.deleteRecursively()
                throw e
            }
        }

    fun records(file: File): Sequence<JSONObject> = BackupRecords.read(file)

    fun hasRecovery(): Boolean =
        File(app.filesDir, "settings-restore-recovery/previous/manifest.json").isFile

    suspend fun recovery(): Staged = withContext(Dispatchers.IO) {
        val source = File(app.filesDir, "settings-restore-recovery/previous")
        require(source.isDirectory) { "No recovery backup available" }
        val root = File(app.cacheDir, "settings-backup")
        root.mkdirs()
        val dir = File(root, UUID.randomUUID().toString())
        // The coroutine context is captured so the non-suspending copy callback can still observe
        // cancellation.
        val context = coroutineContext
        try {
            // Work happens on a fresh copy, so the stored recovery directory is left untouched.
            BackupIO.copyTree(source, dir, { context.ensureActive() })
            val manifest = JSONObject(File(dir, "manifest.json").readText())
            val categories = manifest.getJSONArray("categories")
            val chosen = (0 until categories.length()).map { Category.valueOf(categories.getString(it)) }.toSet()
            val created = manifest.getLong("created")
            Staged(dir, chosen, created)
        } catch (error: Throwable) {
            dir.deleteRecursively()
            throw error
        }
    }
}
