package app.iso.gk.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.NotesRepository
import app.iso.gk.ui.viewer.SplitViewBookmarks
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

// This file shows part of the class SettingsBackup: the capture step that gathers
// preferences, favorites, media references, duplicate data, fingerprints and tool
// data into a backup folder, then checksums the files and writes the manifest.
// Members this part uses that are declared in other parts of the class:
//   private fun basicOrganizerRules(value: String): String
//   private fun prefs(name: String): SharedPreferences
//   private fun media(m: MediaItemObj): JSONObject
//   private suspend fun writeBackupText(file: File, text: String)
//   private suspend fun exportRows(file: File, database: SQLiteDatabase, tables: List<String>, category: Category?): Map<String, Long>
//   private fun gathered(summary: JSONObject, reportCategories: Boolean, category: Category, detail: String)
//   private fun arrayCount(preferences: JSONObject, name: String, key: String): Int
//   private fun fromUri(uri: Uri): MediaItemObj?
//   directory(), encodeValue(value), digest(file), report(status, ...)
//   class Staged

private const val MANIFEST_MAX_BYTES = 8L * 1024L * 1024L

class SettingsBackup(
    internal val app: Context,
    internal val db: GalleryDatabase,
    private val tools: () -> NotesRepository,
    private val catalog: () -> List<MediaItemObj>,
    private val preferenceFiles: Map<Category, List<String>>,
    private val forbiddenSettings: Set<String>
) {
    /**
     * Titles appear in progress messages, and constant names are stored in the manifest, so
     * renaming a constant changes what backups record.
     */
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

    private suspend fun captureAdmitted(
        categories: Set<Category>,
        reportCategories: Boolean
    ): Staged {
        val dir = directory()
        // Any failure or cancellation below deletes the whole staging folder and rethrows, so a
        // partial backup is never left behind.
        try {
        val summary = JSONObject()
        val preferences = JSONObject()
        preferenceFiles.filterKeys { it in categories }.values.flatten().forEach { name ->
            preferences.put(name, JSONObject().apply {
                prefs(name).all.forEach { (key, value) ->
                    if (name != "Settings" || key !in forbiddenSettings) {
                        put(key, encodeValue(if (name == "auto_organize" && key == "rules") basicOrganizerRules(value.toString()) else value))
                    }
                }
            })
        }
        // This adds album entries into the same preferences object, so it must run before
        // preferences.json is written.
        AlbumMetadataBackup.export(app, preferences, Category.FAVORITES in categories, Category.PINS in categories)
        writeBackupText(File(dir, "preferences.json"), preferences.toString())

        // getValue throws if preferenceFiles has no SETTINGS entry, so that entry is required
        // whenever SETTINGS is selected.
        if (Category.SETTINGS in categories) gathered(summary, reportCategories, Category.SETTINGS, "${preferenceFiles.getValue(Category.SETTINGS).sumOf { preferences.optJSONObject(it)?.length() ?: 0 }} preferences")
        if (Category.PINS in categories) gathered(summary, reportCategories, Category.PINS, "${arrayCount(preferences, "ordered_pins", "media")} media pins · ${arrayCount(preferences, "ordered_pins", "albums")} album pins")
        if (Category.STARS in categories) gathered(summary, reportCategories, Category.STARS, "${arrayCount(preferences, "viewer_saved_splits", "entries")} Starred pairs")
        if (Category.AUTOMATION in categories) gathered(summary, reportCategories, Category.AUTOMATION, "${arrayCount(preferences, "auto_organize", "rules")} rules")

        val favorites = if (Category.FAVORITES in categories) db.getFavoriteDAO().all().also { favorites ->
            val context = coroutineContext
            BackupIO.output(File(dir, "favorites.jsonl")) { context.ensureActive() }.bufferedWriter().use { out -> favorites.forEach { out.appendLine(media(it).toString()) } }
            val collections = db.getFavoriteCollectionDAO().all()
            writeBackupText(
                File(dir, "collections.json"),
                JSONArray(
                    collections.map {
                        JSONObject()
                            .put("id", it.id)
                            .put("name", it.name)
                            .put("normalizedName", it.normalizedName)
                            .put("createdAt", it.createdAt)
                            .put("collapsed", it.collapsed)
                            .put("sortOrder", it.sortOrder)
                    }
                ).toString()
            )
            val album = preferences.optJSONObject("album_favorites")?.optJSONObject("keys")?.optJSONArray("value")?.length() ?: 0
            gathered(summary, reportCategories, Category.FAVORITES, "${favorites.size} media favorites · $album album favorites · ${collections.size} collections")
        } else emptyList()

        report("Gathering media references")
        val mediaFile = File(dir, "media.jsonl")
        val context = coroutineContext
        BackupIO.output(mediaFile) { context.ensureActive() }.bufferedWriter().use { out ->
            (catalog() + favorites).forEach { out.appendLine(media(it).toString()) }
            // Pins that cannot be resolved are skipped; resolved ones keep the stored pin URI
            // instead of the one fromUri returns.
            if (Category.PINS in categories) PinStore.media(app).forEach { path ->
                fromUri(Uri.parse(path))?.copy(uri = Uri.parse(path))?.let { out.appendLine(media(it).toString()) }
            }
            // Split-view bookmarks are referenced even when STARS is not selected.
            SplitViewBookmarks.load(app).forEach { entry -> listOf(entry.left, entry.right).forEach { out.appendLine(media(it).toString()) } }
            // Non-numeric IDs are skipped; numeric ones are looked up as external MediaStore
            // files.
            listOf("HiddenMediaIds", "ExcludedMediaIds").forEach { key ->
                prefs("Settings").getStringSet(key, emptySet()).orEmpty().forEach { item ->
                    item.toLongOrNull()?.let { id ->
                        fromUri(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id))?.let { out.appendLine(media(it).toString()) }
                    }
                }
            }
        }
        if (Category.DUPLICATES in categories) {
            val scans = exportRows(File(dir, "scans.jsonl"), DuplicateScanHistory.backupDatabase(app), listOf("scans", "files", "dismissed"), if (reportCategories) Category.DUPLICATES else null)
            val activity = exportRows(File(dir, "duplicate-activity.jsonl"), DuplicateActivityHistory.backupDatabase(app), listOf("events"), if (reportCategories) Category.DUPLICATES else null)
            // getValue throws if exportRows returns no count for one of these tables.
            gathered(summary, reportCategories, Category.DUPLICATES, "${scans.getValue("scans")} scans · ${scans.getValue("files")} file records · ${activity.getValue("events")} history entries")
        }
        if (Category.FINGERPRINTS in categories) {
            val counts = exportRows(File(dir, "fingerprints.jsonl"), DuplicateFingerprintCache.get(app).readableDatabase, listOf("prints"), if (reportCategories) Category.FINGERPRINTS else null)
            gathered(summary, reportCategories, Category.FINGERPRINTS, "${counts.getValue("prints")} fingerprints")
        }

        // tools() is invoked again for each selected tool category.
        ToolBackup.kinds.keys.filter { it in categories }.forEach { category -> report("Gathering ${category.title}"); gathered(summary, reportCategories, category, ToolBackup.capture(app, dir, category, tools())) }

        val files = dir.walkTopDown().filter { it.isFile }.toList()
        require(files.size <= 50031) { "Backup contains too many files" }
        // The total size of all files is checked against the policy for the name "media.jsonl".
        BackupFilePolicy.validate("media.jsonl", files.sumOf(File::length))
        val checksums = JSONObject()
        files.forEach { file ->
            val name = file.relativeTo(dir).invariantSeparatorsPath
            BackupFilePolicy.validate(name, file.length())
            // Metadata JSON files have a tighter size limit than other backup files.
            if (name.endsWith(".json")) require(file.length() <= MANIFEST_MAX_BYTES) { "Backup metadata is too large" }
            // manifest.json is written after this loop, so it never has a checksum of its own.
            checksums.put(name, digest(file))
        }
        // The same timestamp goes into the manifest and into Staged.
        val created = System.currentTimeMillis()
        writeBackupText(File(dir, "manifest.json"), JSONObject()
            .put("format", "obvoTo.settings")
            .put("version", 2)
            .put("created", created)
            .put("source", app.packageName)
            .put("categories", JSONArray(categories.map(Category::name)))
            .put("checksums", checksums).put("summary", summary).toString())
        // This total covers every file, now including the manifest just written.
        val manifestSize = dir.walkTopDown().filter(File::isFile).sumOf(File::length)
        BackupFilePolicy.validate("manifest.json", manifestSize)
        return Staged(dir, categories, created)
        } catch (t: Throwable) { dir.deleteRecursively(); throw t }
    }

}
